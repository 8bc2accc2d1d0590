package mx.com.melvatec;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * PermissionUtils.java
 * Purpose : Asks for runtime permissions and hands each asked permission's status (1 granted, 0 refused) to a callback.
 */
public class PermissionUtils {

    private static final int PERMISSION_REQUEST_CODE = 200;
    private static PermissionUtils instance;
    private String[] pendingPermissions;
    private Callback pendingCallback;

    public interface Callback {
        void onFinish(HashMap<String, Integer> permissionsStatusMap);
    }

    public static synchronized PermissionUtils getInstance() {
        if (instance == null) {
            instance = new PermissionUtils();
        }
        return instance;
    }

    /**
     * Calls back at once when every permission is granted; otherwise asks the user, and the answer comes back through
     * {@link #onRequestPermissionsResult}.
     */
    public void grantPermission(Activity activity, String[] permissions, Callback callback) {
        int[] grantResults = new int[permissions.length];
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = activity.checkSelfPermission(permissions[i]);
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            callback.onFinish(statusMap(permissions, permissions, grantResults));
        } else {
            pendingPermissions = permissions;
            pendingCallback = callback;
            activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Hands the user's answer, passed on by the activity that asked, to the waiting callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback callback = pendingCallback;
        pendingCallback = null;
        callback.onFinish(statusMap(pendingPermissions, permissions, grantResults));
    }

    /**
     * Every asked permission is in the map: 1 when its result says granted, else 0.
     */
    private static HashMap<String, Integer> statusMap(String[] asked, String[] permissions, int[] grantResults) {
        HashMap<String, Integer> permissionsStatusMap = new HashMap<>();
        for (String permission : asked) {
            permissionsStatusMap.put(permission, 0);
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionsStatusMap.put(permissions[i], 1);
            }
        }
        return permissionsStatusMap;
    }
}
