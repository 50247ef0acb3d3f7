/*
 * Robolectric tests of the advertising path. Each test launches MainActivity, turns Bluetooth on
 * over the car channel, then issues commands through the Dart channels or straight through
 * CarBleUtil. It reads back the manufacturer data under id 0xFFF0 that the app advertised last.
 * The helpers recover the plain data bytes from that whitened payload so the tests can compare
 * mode, state, controller code and sequence bytes. The timed test lets the command timer run
 * through Surroundings.pass.
 */
package com.torvezo.torvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.AdvertiseData;

import com.example.nirjon.bledemo4.advertising.util.BLEUtil;
import com.torvezo.torvezo.model.BleCommandModel;
import com.torvezo.torvezo.uitl.CarBleUtil;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Runs in name order: mode 7F, in the last test, changes CarBleUtil's controller code for good. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdvertisingTest {
    /**
     * Supplies the time steps: pass advances the main looper in 10 ms steps and also sleeps in
     * real time.
     */
    private final Surroundings surroundings = new Surroundings();
    private DartExecutor dart;

    @Before
    public void launchWithBluetoothOn() {
        // setup() carries the activity through onCreate, so the engine and its channel handlers
        // exist before enable is called.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Bluetooth must be on first, because lastAdvertisement gives null while there is no
        // advertiser.
        dart.callMethod("com.torvezo.ble/car", "enable", null);
    }

    /**
     * The 10 data bytes that the last advertisement carries on CHANNEL: get_rf_payload of zero data
     * has the same whitening, so the xor of the two leaves the bit-reversed data bytes.
     */
    private static byte[] advertisedData(int channel) {
        // Only bytes 8 to 17 are read below. This throws if nothing has been advertised yet.
        byte[] advertised = Surroundings.lastAdvertisement().getManufacturerSpecificData().get(0xFFF0);
        byte[] zero = new byte[20];
        BLEUtil.get_rf_payload(channel, CarBleUtil.hexToBytes("CCCCCCCCCC"), 5, new byte[10], 10, zero);
        byte[] data = new byte[10];
        for (int i = 0; i < 10; i++) {
            // The & 0xFF keeps sign bits out of the reversal. For an xor byte of 0x01,
            // Integer.reverse gives 0x80000000, and >>> 24 leaves 0x80.
            data[i] = (byte) (Integer.reverse((advertised[8 + i] ^ zero[8 + i]) & 0xFF) >>> 24);
        }
        return data;
    }

    private static String modeAndState(int channel) {
        // The hex string has 20 characters, and 12 to 16 are data bytes 6 and 7. For example,
        // "029a" is mode 02 with state 9A.
        return CarBleUtil.byteToHexStr(advertisedData(channel)).substring(12, 16);
    }

    @Test
    public void advertisesRawCommand() {
        Map<String, Object> command = new HashMap<>();
        command.put("mode", "01");
        command.put("state", "9A");
        // Checked byte for byte against the whole 20-byte advertised payload, whitening included.
        assertEquals("success", dart.callMethod("com.torvezo.ble/car", "sendCmd", command).value);
        assertEquals("6db64398e3ad6000f278e70e1d13bba53131aea5",
                CarBleUtil.byteToHexStr(Surroundings.lastAdvertisement().getManufacturerSpecificData().get(0xFFF0)));
    }

    @Test
    public void drivesByAdvertisingUntilStopped() throws Exception {
        dart.callMethod("com.torvezo.ble/command", "setRunningMode", 0);
        // changeCommand answers an empty string. The command given here later shows up as mode 02,
        // state 9a.
        assertEquals("", dart.callMethod("com.torvezo.ble/command", "changeCommand",
                "{\"gears\":\"two\",\"verticalDirection\":\"forward\",\"direction\":\"right\"}").value);
        dart.callMethod("com.torvezo.ble/command", "starCommandTimer", null);
        surroundings.pass(500, null);
        assertEquals("029a", modeAndState(37));
        // Byte 8 rises with each send (see the 7F rounds below), so a value of at least 3 after
        // 500 ms shows the timer repeating.
        assertTrue("sent again and again", advertisedData(37)[8] >= 3);

        dart.callMethod("com.torvezo.ble/command", "stopCommandTimer", null);
        // After the stop, 100 ms lets a send already under way finish. Getting the same
        // AdvertiseData object 500 ms later proves that no new advertisement started.
        surroundings.pass(100, null);
        AdvertiseData last = Surroundings.lastAdvertisement();
        surroundings.pass(500, null);
        assertSame(last, Surroundings.lastAdvertisement());
    }

    @Test
    public void rulesPriorityAndChannelHop() {
        // shake before stop before P
        CarBleUtil.sendCommand(new BleCommandModel("two", "none", "none", true, true, false, false));
        assertEquals("1110", modeAndState(37));
        CarBleUtil.sendCommand(new BleCommandModel("two", "none", "none", false, false, false, false));
        assertEquals("1100", modeAndState(37));
        CarBleUtil.sendCommand(new BleCommandModel("two", "left", "forward", false, true, false, false));
        assertEquals("2120", modeAndState(37));
        CarBleUtil.sendCommand(new BleCommandModel("three", "limitLeft", "backward", false, false, false, false));
        assertEquals("03a1", modeAndState(37));

        // 7F: a random controller code of decimal digits, channels 37, 38, 39 sharing one sequence
        byte[][] round = new byte[4][];
        for (int i = 0; i < 4; i++) {
            CarBleUtil.sendCmd("7F", "00", true);
            // Each round gives 7f00 only when decoded on the channel it went out on, so this
            // proves the hop order 37, 38, 39, then 37 again.
            round[i] = advertisedData(new int[]{37, 38, 39, 37}[i]);
            assertEquals("7f00", CarBleUtil.byteToHexStr(round[i]).substring(12, 16));
        }
        // Characters 4 to 12 are data bytes 2 to 5, the controller code.
        String code = CarBleUtil.byteToHexStr(round[0]).substring(4, 12);
        assertNotEquals("fe609c1b", code);
        assertTrue(code.matches("[0-9]{8}"));
        // Byte 8 stays the same across 37, 38 and 39 and rises by one when the hop wraps to 37, so
        // one sequence value covers a whole sweep.
        assertEquals(round[0][8], round[1][8]);
        assertEquals(round[0][8], round[2][8]);
        assertEquals(round[0][8] + 1, round[3][8]);
    }
}
