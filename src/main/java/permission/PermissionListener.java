/*
 * A two-method answer to a permission request; PermissionUtils calls at most one of them per
 * request.
 */
package permission;

/**
 * Answer to PermissionUtils.requestPermissions: onGranted with the asked permissions when all are
 * granted, else onDenied with the ones that are not.
 */
public interface PermissionListener {

    void onGranted(String[] permissions);

    void onDenied(String[] permissions);
}
