package com.bralara.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permission checks and requests. Holding an Activity, it asks the user for the missing
 * permissions and hands the answer to the request's callback; that Activity must pass its
 * onRequestPermissionsResult on to {@link #onRequestPermissionsResult(int, String[], int[])}.
 */
public class PbPermiso {
    private static final String TAG = PbLog.TAG(PbPermiso.class);

    /**
     * Told the outcome of a permission check or request.
     *
     * @param <T> what {@link #onPermissionResult(ResultSet)} returns to whoever ran the check.
     */
    public interface IOnPermissionResult<T> {
        /**
         * @return why the permission is needed, shown before asking for it again, or null for no
         * explanation.
         */
        String getPermissionRequiredToText(String permission);

        T onPermissionResult(ResultSet resultSet);
    }

    /**
     * Whether each permission checked or requested was granted.
     */
    public static class ResultSet {
        private final Map<String, Boolean> granted = new LinkedHashMap<>();

        ResultSet() {
        }

        void put(String permission, boolean isGranted) {
            granted.put(permission, isGranted);
        }

        public boolean areAllPermissionsGranted() {
            return !granted.containsValue(Boolean.FALSE);
        }

        @Override
        public String toString() {
            return granted.toString();
        }
    }

    private static final PbPermiso INSTANCE = new PbPermiso();

    public static PbPermiso getInstance() {
        return INSTANCE;
    }

    private Activity activity;
    /**
     * The requests sent to the user and not yet answered, by request code.
     */
    private final SparseArray<PendingRequest> pendingRequests = new SparseArray<>();
    private int nextRequestCode;

    private static class PendingRequest {
        final IOnPermissionResult<?> callback;
        final ResultSet resultSet;

        PendingRequest(IOnPermissionResult<?> callback, ResultSet resultSet) {
            this.callback = callback;
            this.resultSet = resultSet;
        }
    }

    private PbPermiso() {
    }

    @Nullable
    public Activity getActivity() {
        return activity;
    }

    /**
     * @param activity the Activity that asks the user, or null when there is none.
     */
    public void setActivity(@Nullable Activity activity) {
        this.activity = activity;
    }

    @NonNull
    public static ResultSet checkPermissions(@NonNull Context context, String... permissions) {
        ResultSet resultSet = new ResultSet();
        for (String permission : permissions) {
            resultSet.put(permission, ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return resultSet;
    }

    /**
     * Needs the held Activity. When all permissions are granted, the callback runs now and its
     * answer is returned. Otherwise the Activity asks the user for the missing ones (first toasting
     * any explanation the callback gives), true is returned, and the callback runs once the answer
     * arrives.
     */
    public boolean requestPermissions(@NonNull IOnPermissionResult<Boolean> callback, String... permissions) {
        Activity activity = this.activity;
        ResultSet resultSet = checkPermissions(activity, permissions);
        if (resultSet.areAllPermissionsGranted()) {
            return callback.onPermissionResult(resultSet);
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!Boolean.TRUE.equals(resultSet.granted.get(permission))) {
                missing.add(permission);
                String text = callback.getPermissionRequiredToText(permission);
                if (text != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    PbPlatformUtils.toastLong(activity, text);
                }
            }
        }
        // ActivityCompat takes only the lower 16 bits of a request code.
        int requestCode = nextRequestCode;
        nextRequestCode = (nextRequestCode + 1) & 0xFFFF;
        pendingRequests.put(requestCode, new PendingRequest(callback, resultSet));
        PbLog.d(TAG, "requestPermissions: requestCode=" + requestCode + ", missing=" + missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return true;
    }

    /**
     * Hands the user's answer to the callback of the request it belongs to.
     *
     * @return false when requestCode is not a request of this PbPermiso.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PendingRequest request = pendingRequests.get(requestCode);
        if (request == null) {
            return false;
        }
        pendingRequests.remove(requestCode);
        // An empty answer means the request was cancelled, and the missing permissions stay denied.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            request.resultSet.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        PbLog.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode + ", resultSet=" + request.resultSet);
        request.callback.onPermissionResult(request.resultSet);
        return true;
    }
}
