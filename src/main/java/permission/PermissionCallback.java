package permission;

/**
 * The same answer as PermissionListener, under the name some callers use.
 */
public interface PermissionCallback extends PermissionListener {
}
