package android.support.v13.app;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for support-v13's FragmentCompat: runtime permissions of a framework Fragment,
 * delegating to the Fragment's own methods from API 23 on.
 */
public class FragmentCompat {

    /** Told of the result of a permission request. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Requests the permissions. Below API 23 permissions are granted at install, so the result
     * (each permission's current state) goes straight to the fragment if it is a callback.
     */
    public static void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(permissions, requestCode);
        } else if (fragment instanceof OnRequestPermissionsResultCallback) {
            final int[] grantResults = new int[permissions.length];
            PackageManager pm = fragment.getActivity().getPackageManager();
            String packageName = fragment.getActivity().getPackageName();
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = pm.checkPermission(permissions[i], packageName);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((OnRequestPermissionsResultCallback) fragment)
                            .onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return Build.VERSION.SDK_INT >= 23 && fragment.shouldShowRequestPermissionRationale(permission);
    }
}
