/*
 * A manual driver, not a check of results. It launches MainActivity, prints the connection-status
 * events and every call the app makes into Dart, then works through the calls file line by line.
 * After every line the main looper is drained and report prints what changed since it last ran.
 * report compares against what it saw before by object identity, so each advertisement, GATT write
 * and recogniser command is printed once.
 */
package com.torvezo.torvezo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.AdvertiseData;

import com.alibaba.fastjson.JSON;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.torvezo.torvezo.uitl.CarBleUtil;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: launches MainActivity as Android would and plays the Dart side and the car's
 * surroundings from the calls file given as -Dcalls=FILE, printing what happens. Run it with
 * mvn -q test -Dtest=CarStart -Dcalls=FILE (its name keeps plain mvn test from running it).
 * Lines: CHANNEL METHOD [ARGUMENT as JSON] | wait MS | device NAME | hear TEXT | # comment
 */
@RunWith(RobolectricTestRunner.class)
public class CarStart {
    private final Surroundings surroundings = new Surroundings();
    /**
     * The last written array seen on each connection. Arrays are compared by identity, so only a
     * new write is printed.
     */
    private final Map<BluetoothGatt, byte[]> lastWrites = new HashMap<>();
    private AdvertiseData lastAdvertisement;
    private int advertisements;
    private int recogniserSent;
    private EventManager recogniser;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println(request == null ? "permissions: none requested"
                : "permissions requested (code " + request.requestCode + "): " + Arrays.toString(request.requestedPermissions));
        // Read after the launch so it is the recogniser the app made. If the app made none, report
        // fails on it.
        recogniser = EventManagerFactory.lastCreated();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.listen("com.torvezo.ble/connectionStatus", event -> System.out.println("event com.torvezo.ble/connectionStatus: " + event));
        dart.setDartMethodListener((channel, method, arguments) ->
                System.out.println("dart <- " + channel + " " + method + " " + arguments));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The split stops at three pieces so that a JSON argument containing spaces stays
            // whole in words[2].
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "wait":
                    // report runs after every 10 ms step, so output during a long wait appears as
                    // it happens, not only at the end.
                    surroundings.pass(Long.parseLong(words[1]), this::report);
                    break;
                case "device":
                    // substring(7) drops "device " and substring(5) below drops "hear ", keeping
                    // any spaces inside the name or phrase.
                    surroundings.bringCar(line.substring(7).trim());
                    break;
                case "hear":
                    recogniser.hear(line.substring(5).trim());
                    break;
                default:
                    // With no third word the method gets null. JSON.parse turns an object into a
                    // map and a bare number or string into its Java value.
                    Object argument = words.length > 2 ? JSON.parse(words[2]) : null;
                    // Prints the value, an error with its code and message, or "no reply" for a
                    // channel with no handler.
                    System.out.println("< " + dart.callMethod(words[0], words[1], argument));
            }
            // pass(0) takes no step but still drains the main looper, so work the call posted runs
            // before report.
            surroundings.pass(0, null);
            report();
        }
        activity.finish();
    }

    /** Prints the new advertisements, GATT writes and commands to the recogniser. */
    private void report() {
        AdvertiseData data = Surroundings.lastAdvertisement();
        // The shadow keeps the last AdvertiseData object. A different object means a new
        // advertisement, even if its bytes repeat.
        if (data != null && data != lastAdvertisement) {
            lastAdvertisement = data;
            System.out.println("advertisement " + ++advertisements + ": manufacturer fff0 "
                    + CarBleUtil.byteToHexStr(data.getManufacturerSpecificData().get(0xFFF0)));
        }
        for (BluetoothDevice car : surroundings.cars) {
            for (BluetoothGatt gatt : surroundings.gatts(car)) {
                // Only the latest write per connection is visible, so several writes within one 10
                // ms step print as one.
                byte[] written = shadowOf(gatt).getLatestWrittenBytes();
                if (written != null && written != lastWrites.get(gatt)) {
                    lastWrites.put(gatt, written);
                    System.out.println("gatt write to " + car.getName() + " fff2: " + CarBleUtil.byteToHexStr(written));
                }
            }
        }
        // sent only ever grows, so the running index prints each command once, in order.
        while (recogniser.sent.size() > recogniserSent) {
            System.out.println("recogniser <- " + recogniser.sent.get(recogniserSent++));
        }
    }
}
