/*
 * Exercises PbPermiso with Robolectric's permission shadows. checkPermissions reports all granted
 * only when each named permission is; the shared instance, given an activity, asks only for
 * missing permissions, shows the callback's rationale text as a toast, and hands the ResultSet to
 * the callback when the matching request code comes back. When nothing is missing the callback
 * runs at once and requestPermissions returns its answer.
 */
package com.bralara.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PbPermisoTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BLUETOOTH = Manifest.permission.BLUETOOTH;

    /** Records each result and answers with whether all were granted, as PbBleScanner does. */
    private static class Callback implements PbPermiso.IOnPermissionResult<Boolean> {
        /**
         * Results in arrival order, for the assertions to inspect.
         */
        final List<PbPermiso.ResultSet> results = new ArrayList<>();

        @Override
        public String getPermissionRequiredToText(String permission) {
            // Only the location permission has a rationale text; any other gets null.
            return FINE.equals(permission) ? "Location finds tags" : null;
        }

        @Override
        public Boolean onPermissionResult(PbPermiso.ResultSet resultSet) {
            results.add(resultSet);
            // This return value is what requestPermissions hands back when it answers at once.
            return resultSet.areAllPermissionsGranted();
        }
    }

    @After
    public void tearDown() {
        // The instance is shared across tests, so each drops its activity when done.
        PbPermiso.getInstance().setActivity(null);
    }

    @Test
    public void checkPermissionsNeedsEveryPermissionGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH);
        // BLUETOOTH alone granted: one missing permission makes the whole set false.
        assertFalse(PbPermiso.checkPermissions(app, FINE, BLUETOOTH).areAllPermissionsGranted());
        shadowOf(app).grantPermissions(FINE);
        assertTrue(PbPermiso.checkPermissions(app, FINE, BLUETOOTH).areAllPermissionsGranted());
    }

    @Test
    public void activityAsksForMissingPermissionsAndHandsTheAnswerToTheCallback() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // With the rationale flag set for FINE, the request shows the callback's text as a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        PbPermiso permiso = PbPermiso.getInstance();
        permiso.setActivity(activity);
        Callback callback = new Callback();

        // Pending: true now, the callback waits for the user's answer.
        assertTrue(permiso.requestPermissions(callback, FINE, BLUETOOTH));
        assertTrue(callback.results.isEmpty());
        assertEquals("Location finds tags", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // BLUETOOTH is already granted, so FINE is the only permission requested.
        assertEquals(1, request.requestedPermissions.length);
        assertEquals(FINE, request.requestedPermissions[0]);

        // A request code not issued by this request is refused and the callback not called.
        assertFalse(permiso.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}));
        // The matching code is handled and the callback gets a result with FINE denied.
        assertTrue(permiso.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(1, callback.results.size());
        assertFalse(callback.results.get(0).areAllPermissionsGranted());

        // Once granted, the callback runs at once and its answer is returned.
        shadowOf(app).grantPermissions(FINE);
        // True here is the callback's own answer, all granted.
        assertTrue(permiso.requestPermissions(callback, FINE, BLUETOOTH));
        assertEquals(2, callback.results.size());
        assertTrue(callback.results.get(1).areAllPermissionsGranted());
    }
}
