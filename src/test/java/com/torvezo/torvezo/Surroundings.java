/*
 * Plays the Bluetooth world around the app on Robolectric shadows and moves time on for the tests
 * and the start. bringCar adds a named device and feeds it to any running scan. The app's
 * connections then show up in the device shadow. Every step of pass advances the main looper and
 * then calls acceptConnections, which gives each new connection the fff0 service, wraps its
 * callback in Radio and reports it connected. A connection is therefore accepted only when pass
 * runs after it was opened.
 */
package com.torvezo.torvezo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.torvezo.torvezo.ble.CommandGattManager;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The car's surroundings under Robolectric's Bluetooth shadows, for the start and the tests: cars
 * that come into range, show up in scans and accept GATT connections offering service fff0 with a
 * writable fff2; and time passing, on the main looper and in real time alike.
 */
class Surroundings {
    /**
     * Every car brought in, in order; its position gives each one its own address.
     */
    final List<BluetoothDevice> cars = new ArrayList<>();
    /**
     * Connections already set up, so each gets its service and wrapper only once.
     */
    private final Set<BluetoothGatt> accepted = new HashSet<>();

    /** Brings a car named NAME into range: it shows in a running scan and in the next one. */
    BluetoothDevice bringCar(String name) {
        BluetoothDevice car = ShadowBluetoothDevice.newInstance(
                String.format("C0:FF:EE:00:00:%02X", cars.size() + 1));
        shadowOf(car).setName(name);
        cars.add(car);
        // RSSI -40 with no scan record, so the car is found by its device name alone.
        ScanResult result = new ScanResult(car, null, -40, 0);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Without a scanner the result is neither stored nor delivered. Only cars brought in while
        // a scanner exists can be found by a scan.
        if (scanner != null) {
            shadowOf(scanner).addScanResult(result);
            // The list is copied first, since a callback may stop the scan and leave the shadow's
            // list during the loop.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        return car;
    }

    /** What the app advertised last; null before its first advertisement or while Bluetooth is off. */
    static AdvertiseData lastAdvertisement() {
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        return advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
    }

    /** The GATT connections that the app opened, one list per car. */
    List<BluetoothGatt> gatts(BluetoothDevice car) {
        return shadowOf(car).getBluetoothGatts();
    }

    /** Lets MS milliseconds pass; after each step of 10 ms, EACH_STEP runs. */
    void pass(long ms, Runnable eachStep) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            // Each step runs the main-looper tasks due within its 10 ms, then accepts connections
            // those tasks opened. A connect call is thus answered within the following step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            acceptConnections();
            if (eachStep != null) {
                eachStep.run();
            }
            // Also sleeps in real time, for work the app times by the wall clock or on other
            // threads. For ms 25 the steps start at 0, 10 and 20, so 30 ms pass.
            Thread.sleep(10);
        }
        // This final idle runs whatever is due now, so pass(0) still drains the looper without
        // taking a step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's GATT answers a write at once, inside the call; over the air the car's answer
     * comes a connection interval later. This hands the app's callback each answer as the radio
     * would, the writes' after WRITE_MS.
     */
    private static final class Radio extends BluetoothGattCallback {
        /**
         * 30 ms of looper time is three pass steps, so a write's answer reaches the app three
         * steps after the write.
         */
        static final long WRITE_MS = 30;
        private final BluetoothGattCallback app;
        private final Handler handler = new Handler(Looper.getMainLooper());

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection changes and discovery pass straight through; only write answers are
            // delayed.
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Posted on the main looper, so the app never sees the answer inside its own write
            // call, only once pass has moved 30 ms on.
            handler.postDelayed(() -> app.onCharacteristicWrite(gatt, characteristic, status), WRITE_MS);
        }
    }

    private void acceptConnections() {
        for (BluetoothDevice car : cars) {
            for (BluetoothGatt gatt : gatts(car)) {
                // add gives false for a connection already handled.
                if (accepted.add(gatt)) {
                    BluetoothGattService service = new BluetoothGattService(
                            CommandGattManager.LBS_UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    service.addCharacteristic(new BluetoothGattCharacteristic(CommandGattManager.LBS_UUID_COMMAND_CHAR,
                            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                    // The service is added before the connection is reported, so a discovery
                    // started from the connection callback already finds fff0 and fff2.
                    shadowOf(gatt).addDiscoverableService(service);
                    // Takes the app's callback from the shadow and puts Radio in its place, so
                    // later shadow events pass through Radio first.
                    shadowOf(gatt).setGattCallback(new Radio(shadowOf(gatt).getGattCallback()));
                    // Reports the connection as accepted by the car, which reaches the app through
                    // Radio's onConnectionStateChange.
                    shadowOf(gatt).notifyConnection(car.getAddress());
                }
            }
        }
    }
}
