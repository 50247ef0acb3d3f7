/*
 * Robolectric tests of app start-up: which permissions MainActivity requests, and the first
 * replies of the ping, car and command channels. Each test builds a new activity with
 * Robolectric's fresh shadow state, so Bluetooth starts off and no permission is granted.
 */
package com.torvezo.torvezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * When none of them is granted, exactly these four are requested, in this order, under code
     * 123.
     */
    private static final String[] ASKED = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static DartExecutor launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @Test
    public void startAsksForMissingPermissionsOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.torvezo.torvezo", activity.getPackageName());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);

        // Once all four are granted, a new launch requests nothing at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    @Test
    public void pingAnswersSuccess() {
        // Reply.toString prints a success as "success: " followed by the value, so the ping's
        // value is the string success.
        assertEquals("success: success", launch().callMethod("com.torvezo.sample/tong", "hello", null).toString());
    }

    @Test
    public void bluetoothIsOffUntilEnabled() {
        DartExecutor dart = launch();
        // A fresh launch sees Bluetooth off, which is why the other tests call enable first.
        assertEquals(false, dart.callMethod("com.torvezo.ble/car", "isEnable", null).value);
        assertEquals(true, dart.callMethod("com.torvezo.ble/car", "enable", null).value);
        assertEquals(true, dart.callMethod("com.torvezo.ble/car", "isEnable", null).value);
    }

    @Test
    public void unknownCommandMethodIsAnError() {
        // An unknown method on the command channel is answered with error code -2 instead of being
        // left without a reply.
        assertEquals("-2", launch().callMethod("com.torvezo.ble/command", "noSuchMethod", null).errorCode);
    }
}
