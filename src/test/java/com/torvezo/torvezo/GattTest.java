/*
 * Robolectric tests of driving over GATT. A named car is brought into range, a scan for a name
 * connects to it, and the connection-status events reach the events list as JSON strings.
 * Surroundings answers each new connection with service fff0 and a writable fff2, and delays write
 * answers. The command timer's frames are therefore read from the shadow's latest written bytes.
 * The last test also covers scans that find nothing or fail, the fall-back to advertising, and
 * CommandGattManager's frame bytes built directly.
 */
package com.torvezo.torvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;

import com.torvezo.torvezo.ble.CommandGattManager;
import com.torvezo.torvezo.model.BleCommandModel;
import com.torvezo.torvezo.uitl.CarBleUtil;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GattTest {
    private static final String COMMAND = "com.torvezo.ble/command";
    private final Surroundings surroundings = new Surroundings();
    /**
     * Filled by listen in the order the app emits the events.
     */
    private final List<Object> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;

    @Before
    public void launchWithBluetoothOn() {
        // a phone that scans only while Bluetooth is on: its scanner is null while it is off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.listen("com.torvezo.ble/connectionStatus", events::add);
        dart.callMethod("com.torvezo.ble/car", "enable", null);
    }

    private BluetoothGatt connect(String name) throws Exception {
        BluetoothDevice car = surroundings.bringCar(name);
        // TOY picks out a car named TOY-B, while CAR-A is passed over in the last test.
        dart.callMethod(COMMAND, "startScan", "TOY");
        // Gives the scan time to find the car and connect. get(0) throws if no connection was
        // opened by then.
        surroundings.pass(1500, null);
        return surroundings.gatts(car).get(0);
    }

    @Test
    public void connectsToTheNamedCarAndDisconnects() throws Exception {
        connect("TOY-B");
        // By the end of connect exactly one event, connected, has arrived.
        assertEquals(List.of("{\"code\":1,\"status\":\"connected\"}"), events);
        dart.callMethod(COMMAND, "disconnectDevice", null);
        // 300 ms lets the disconnect complete before the second event is read.
        surroundings.pass(300, null);
        assertEquals("{\"code\":1,\"status\":\"disconnected\"}", events.get(1));
    }

    @Test
    public void drivesOverGattUntilStopped() throws Exception {
        BluetoothGatt gatt = connect("TOY-B");
        dart.callMethod(COMMAND, "changeCommand", "{\"gears\":\"two\",\"verticalDirection\":\"forward\"}");
        dart.callMethod(COMMAND, "starCommandTimer", null);
        surroundings.pass(100, null);
        byte[] first = shadowOf(gatt).getLatestWrittenBytes();
        // The first frame for gear two forward is checked byte for byte within the timer's first
        // 100 ms.
        assertEquals("5a6b0200050150001d", CarBleUtil.byteToHexStr(first));
        surroundings.pass(100, null);
        // Only identity is compared, so any new write, even with the same bytes, counts as writing
        // again.
        assertNotSame("written again", first, shadowOf(gatt).getLatestWrittenBytes());

        dart.callMethod(COMMAND, "stopCommandTimer", null);
        // 100 ms lets a write under way finish. The same array 300 ms later proves that nothing
        // more was written.
        surroundings.pass(100, null);
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        surroundings.pass(300, null);
        assertSame(last, shadowOf(gatt).getLatestWrittenBytes());

        // closing the app stops the loop and drops the connection
        dart.callMethod(COMMAND, "starCommandTimer", null);
        surroundings.pass(100, null);
        // destroy drives the activity through its teardown. The 100 ms after it is left for a
        // write already under way before the checks begin.
        controller.destroy();
        surroundings.pass(100, null);
        last = shadowOf(gatt).getLatestWrittenBytes();
        surroundings.pass(300, null);
        assertSame(last, shadowOf(gatt).getLatestWrittenBytes());
        // The newest event must be disconnected, so closing the app reports the drop to Dart.
        assertEquals("{\"code\":1,\"status\":\"disconnected\"}", events.get(events.size() - 1));
    }

    @Test
    public void rulesNoMatchScanFailureAndFrameBits() throws Exception {
        // with Bluetooth off, a scan reports "failed" and its stop does nothing
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Both calls still answer an empty string; the failure shows only as one failed event.
        assertEquals("", dart.callMethod(COMMAND, "startScan", "TOY").value);
        assertEquals("", dart.callMethod(COMMAND, "stopScane", null).value);
        assertEquals(List.of("{\"code\":1,\"status\":\"failed\"}"), events);
        events.clear();
        // Bluetooth goes back on for the rest of the test. events was cleared just before, so the
        // next checks start from empty.
        dart.callMethod("com.torvezo.ble/car", "enable", null);

        // a name that matches no car in range connects nothing
        BluetoothDevice other = surroundings.bringCar("CAR-A");
        dart.callMethod(COMMAND, "startScan", "TOY");
        // 500 ms with only CAR-A in range and a scan for TOY opens no connection and sends no
        // event.
        surroundings.pass(500, null);
        assertTrue(events.isEmpty());
        assertTrue(surroundings.gatts(other).isEmpty());
        dart.callMethod(COMMAND, "stopScane", null);

        // a failed scan reports "failed" and drives by advertising again, even after a GATT connection
        connect("TOY-B");
        dart.callMethod(COMMAND, "disconnectDevice", null);
        surroundings.pass(300, null);
        dart.callMethod(COMMAND, "startScan", "NOTHING");
        // The callback list is copied first, so the loop is unaffected if a callback stops the
        // scan and leaves the shadow's list.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertEquals("{\"code\":1,\"status\":\"failed\"}", events.get(events.size() - 1));
        dart.callMethod(COMMAND, "starCommandTimer", null);
        surroundings.pass(300, null);
        dart.callMethod(COMMAND, "stopCommandTimer", null);
        // No timer ran earlier in this test, so a non-null advertisement shows the timer fell back
        // to advertising after the failed scan.
        assertNotNull(Surroundings.lastAdvertisement());

        // P stops and holds the direction bits without speed change or swing; limit turns steer
        CommandGattManager frames = new CommandGattManager(RuntimeEnvironment.getApplication());
        assertEquals("5a6b020005113c0019",
                CarBleUtil.byteToHexStr(frames.convertCommand(new BleCommandModel("one", "", "forward", true, true, false, true))));
        // Characters 10 to 12 are frame byte 5, the direction bits: 05 for limitLeft forward and
        // 0a for limitRight backward.
        assertEquals("05", CarBleUtil.byteToHexStr(frames.convertCommand(new BleCommandModel("one", "limitLeft", "forward", false, false, false, false))).substring(10, 12));
        assertEquals("0a", CarBleUtil.byteToHexStr(frames.convertCommand(new BleCommandModel("one", "limitRight", "backward", false, false, false, false))).substring(10, 12));
    }
}
