/*
 * check and hasPermissions test every permission and stop at the first one not granted.
 * requestPermissions, also reached through request, answers onGranted if all are held. Otherwise
 * it unwraps the context to an Activity, optionally shows the rationale dialog, then calls ask.
 * ask attaches a RequestFragment that holds the listener and makes the system request. The
 * fragment turns the grant results into onGranted or onDenied and removes itself.
 */
package permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks them and asks for them, answering a PermissionListener. The system's
 * answer comes back through a small fragment without a view added to the caller's activity, so the
 * calling activity needs no onRequestPermissionsResult of its own.
 */
public class PermissionUtils {

    public static final String FRAGMENT_TAG = "permission.PermissionUtils";
    /**
     * onRequestPermissionsResult ignores any other request code.
     */
    public static final int REQUEST_CODE = 0x7e01;

    /**
     * What to show before asking: a dialog with a title, a message, a cancel button (answers
     * onDenied) and an OK button (goes on to the system request).
     */
    public static class Rationale {
        public final String title;
        public final String message;
        public final String cancelText;
        public final String okText;

        public Rationale(String title, String message, String cancelText, String okText) {
            this.title = title;
            this.message = message;
            this.cancelText = cancelText;
            this.okText = okText;
        }
    }

    /**
     * The same tip as Rationale, under the name some callers use.
     */
    public static class TipInfo extends Rationale {
        public TipInfo(String title, String message, String cancelText, String okText) {
            super(title, message, cancelText, okText);
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty array returns true.
        return true;
    }

    public static boolean check(Context context, String[] permissions) {
        return hasPermissions(context, permissions);
    }

    /**
     * Answers onGranted at once when all are granted already; otherwise shows the rationale first
     * when showTip is set, then asks the system. Without an activity to ask from, answers onDenied.
     */
    public static void requestPermissions(Context context, final PermissionListener listener, final String[] permissions,
            boolean showTip, Rationale rationale) {
        if (hasPermissions(context, permissions)) {
            listener.onGranted(permissions);
            return;
        }
        final Activity activity = findActivity(context);
        if (activity == null) {
            // For example, an application context has no Activity behind it.
            listener.onDenied(permissions);
            return;
        }
        if (showTip && rationale != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(rationale.title)
                    .setMessage(rationale.message)
                    .setCancelable(false)
                    .setNegativeButton(rationale.cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDenied(permissions);
                        }
                    })
                    .setPositiveButton(rationale.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ask(activity, listener, permissions);
                        }
                    })
                    .show();
        } else {
            ask(activity, listener, permissions);
        }
    }

    public static void request(Context context, PermissionListener listener, String[] permissions, boolean showTip,
            Rationale rationale) {
        requestPermissions(context, listener, permissions, showTip, rationale);
    }

    private static void ask(Activity activity, PermissionListener listener, String[] permissions) {
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        FragmentManager manager = activity.getFragmentManager();
        // commitAllowingStateLoss still commits after the activity has saved its state.
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        // This attaches the fragment now, since Fragment.requestPermissions needs a fragment
        // already attached to its activity.
        manager.executePendingTransactions();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    private static Activity findActivity(Context context) {
        // Follows getBaseContext until it reaches an Activity or a context that is not a wrapper;
        // a ContextThemeWrapper around an Activity yields that Activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Receives the system's answer and passes it on; removes itself after. A fragment re-created by
     * the system has no listener and just goes away.
     */
    public static class RequestFragment extends Fragment {
        /**
         * Set only by ask, so it is null after the system re-creates the fragment.
         */
        public PermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // Removal comes before the listener check, so the fragment goes away even with no one
            // to answer.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener == null) {
                return;
            }
            List<String> denied = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                // A missing result counts as denied; an empty grantResults, as with an interrupted
                // request, denies everything.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            // An empty permissions array goes to onDenied with an empty array.
            if (permissions.length > 0 && denied.isEmpty()) {
                listener.onGranted(permissions);
            } else {
                // Only the denied permissions are passed, not the whole request.
                listener.onDenied(denied.toArray(new String[denied.size()]));
            }
        }
    }
}
