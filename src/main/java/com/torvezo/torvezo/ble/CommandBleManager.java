/*
 * Sends the current command model to a BLE car in one of two modes. In advertise mode, a 200 ms
 * Timer hands the model to CarBleUtil.sendCommand. In GATT mode, a runnable on a handler writes it
 * through CommandGattManager and posts itself again after each write. startScane finds a device
 * whose name matches a regular expression, connects with a 5 s timeout and ends the scan after 20
 * s. Connection results and scan failures reach Dart as JSON BleConnectEvent strings over the
 * event sink. The mode becomes GATT on connection and advertise on scan failure or when
 * setRunningMode(0) is called.
 */
package com.torvezo.torvezo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import com.alibaba.fastjson.JSON;
import com.torvezo.torvezo.model.BleCommandModel;
import com.torvezo.torvezo.model.BleConnectEvent;
import com.torvezo.torvezo.uitl.CarBleUtil;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.callback.AfterCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class CommandBleManager {
    /**
     * These two values are the ones Dart passes to setRunningMode; starCommandTimer treats
     * anything other than ADERTISE_MODE as GATT.
     */
    public static final int ADERTISE_MODE = 0;
    public static final int GATT_MODE = 1;
    /**
     * Written by Flutter calls, by the connection observer and by scan failure, and read by both
     * command loops.
     */
    private int runningMode = ADERTISE_MODE;
    /**
     * Non-null only while the advertise loop is running; it is cancelled and replaced each time
     * starCommandTimer is called.
     */
    private Timer timer;
    /**
     * Checked in the write-completion callback to decide whether the GATT loop posts its next
     * write.
     */
    private boolean gattCommandRunning;
    /**
     * Null until Dart starts listening, and every emit checks for null, so events raised earlier
     * are simply dropped.
     */
    private EventChannel.EventSink eventSink;
    private EventChannel bleConnectionEvent;
    private CommandGattManager gattManager;
    private BluetoothManager bluetoothManager;
    private String deviceName = "";
    BluetoothLeScanner scanner;
    /**
     * The first device that matched a scan; later startScane calls reconnect to it directly,
     * without scanning, until disconnectDevice clears it.
     */
    private BluetoothDevice device;
    /**
     * Kept so that disconnectDevice can cancel a connection attempt that is still pending.
     */
    private ConnectRequest connectRequest;


    /**
     * A default model, so both loops have something to send before the first changeCommand.
     */
    private BleCommandModel commandModel = new BleCommandModel();


    /**
     * The GATT manager and the BluetoothManager must exist before configManager runs, because it
     * reads the adapter's scanner and installs the observer on the GATT manager.
     */
    public CommandBleManager(Context context, EventChannel connectionStatusEvent) {
        this.bleConnectionEvent = connectionStatusEvent;
        connectionStatusEvent.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });

        gattManager = new CommandGattManager(context);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        configManager();
    }

    /**
     * Switching to advertise mode also disconnects and forgets the device. A loop that is already
     * running keeps its type until starCommandTimer is called again.
     */
    public void setRunningMode(int mode) {
        runningMode = mode;
        if (runningMode == ADERTISE_MODE) {
            disconnectDevice();
        }
    }

    /**
     * Any advertise timer is cancelled first so that repeated calls do not stack timers. In GATT
     * mode, a pending runner is removed before posting so that only one is queued on the handler.
     */
    public void starCommandTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (runningMode != ADERTISE_MODE) {
            gattCommandRunning = true;
            handler.removeCallbacks(gattCommandRunner);
            handler.post(gattCommandRunner);
        } else {
            timer = new Timer();
            // With no initial delay and a 200 ms period, the first send is immediate and about
            // five follow per second, on the Timer's own thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    autoSendCommand();
                }
            }, 0, 200);
        }
    }

    /**
     * Stops both loops whatever the current mode, so callers need not know which loop is running.
     */
    public void stopCommandTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        gattCommandRunning = false;
        handler.removeCallbacks(gattCommandRunner);


    }

    /**
     * The mode is checked again on every tick because a connection can switch to GATT while the
     * timer keeps running; from then on, ticks send nothing.
     */
    private void autoSendCommand() {
        if (runningMode == ADERTISE_MODE) {
            CarBleUtil.sendCommand(commandModel);
        }


    }

    /**
     * Only the reference is swapped; both loops read the field on each send, so the next frame or
     * advertisement uses the new model.
     */
    public void changeCommand(BleCommandModel model) {
        this.commandModel = model;
    }


    /**
     * Bound to the looper of the thread that constructs the manager. It only runs posted runnables
     * and the scan-stop task, which is keyed by the scan callback.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    };


    // Sends the current command over GATT and re-posts itself once the write finishes
    private Runnable gattCommandRunner = new Runnable() {
        @Override
        public void run() {
            gattManager.sendCommandWithCallBack(commandModel, new SuccessCallback() {
                @Override
                public void onRequestCompleted(@NonNull BluetoothDevice device) {
                    // A write still in flight when the loop is stopped must not re-post it.
                    if (gattCommandRunning) {
                        handler.post(gattCommandRunner);
                    }
                }
            });
        }


    };

    /**
     * Asks the adapter again on each call until a scanner is returned, so scanning works once
     * Bluetooth has been turned on later.
     */
    private BluetoothLeScanner getScanner() {
        if (scanner == null) {
            scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        }
        return scanner;
    }

    /**
     * All three reported connection states use event type 1. Only "connected" changes runningMode,
     * and it switches to GATT so the timer loop stops advertising.
     */
    private void configManager() {
        scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        gattManager.setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {

            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                BleConnectEvent event = new BleConnectEvent(1, "connected");
                if (eventSink != null) {
                    eventSink.success(JSON.toJSONString(event));
                }
                runningMode = GATT_MODE;

            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
                BleConnectEvent event = new BleConnectEvent(1, "failed");
                if (eventSink != null) {
                    eventSink.success(JSON.toJSONString(event));
                }

            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {

            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {

            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                BleConnectEvent event = new BleConnectEvent(1, "disconnected");
                if (eventSink != null) {
                    eventSink.success(JSON.toJSONString(event));
                }

            }
        });
    }

    /**
     * Takes one of three paths: reconnect to a remembered device, disconnect a current GATT link
     * and then scan, or scan right away. Each scan is stopped 20 s later by a task keyed by the
     * scan callback.
     */
    public void startScane(String deviceName) {
        this.deviceName = deviceName;
        // A pending 20 s stop of an earlier scan must not end this one.
        handler.removeCallbacksAndMessages(bleDevliceScaneCallBack);
        if (device != null) {
            connectDevice(device);
            return;
        }
        if (gattManager.isConnected()) {
            Log.d(this.getClass().getName(), String.format("%s is already connect ", gattManager.getBluetoothDevice()));
            // Scanning starts only after the disconnect request has finished, whether or not it
            // succeeded, so the new scan does not race the old link.
            gattManager.disconnect().then(new AfterCallback() {
                @Override
                public void onRequestFinished(@NonNull BluetoothDevice device) {
                    getScanner().startScan(bleDevliceScaneCallBack);
                    HandlerCompat.postDelayed(handler, new Runnable() {
                        @Override
                        public void run() {
                            stopScane();
                        }
                    }, bleDevliceScaneCallBack, 20000);

                }
            }).enqueue();
            return;
        }
        // The scanner is null while Bluetooth is off; that is reported as a failed scan.
        if (getScanner() == null) {
            bleDevliceScaneCallBack.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        getScanner().startScan(bleDevliceScaneCallBack);
        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                stopScane();
            }
        }, bleDevliceScaneCallBack, 20000);

    }

    /**
     * The same callback instance identifies the scan to stop, so stopScan must get
     * bleDevliceScaneCallBack and not a new callback.
     */
    public void stopScane() {
        if (getScanner() != null) {
            getScanner().stopScan(bleDevliceScaneCallBack);
        }
    }

    /**
     * Single results are wrapped in a one-item list so that single and batch results go through
     * the same filterDevice path.
     */
    private ScanCallback bleDevliceScaneCallBack = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            List<ScanResult> scanResults = new ArrayList<>();
            scanResults.add(result);
            filterDevice(scanResults);

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            filterDevice(results);


        }


        // Also called directly by startScane when no scanner is available. Besides reporting
        // "failed", it resets the mode to advertise so the timer loop resumes sending.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            BleConnectEvent event = new BleConnectEvent(1, "failed");
            if (eventSink != null) {
                eventSink.success(JSON.toJSONString(event));
            }
            runningMode = ADERTISE_MODE;
        }
    };

    /**
     * A first check against BluetoothManager only logs. If the GATT manager is already connected,
     * "connected" is reported and the mode switches without a new request. Otherwise a direct,
     * non-auto connection is queued with a 5000 ms timeout, and its outcome reaches Dart through
     * the observer.
     */
    private void connectDevice(BluetoothDevice device) {
        if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            Log.d(this.getClass().getName(), String.format("%s is already connect ", device.getName()));
        }
        if (gattManager.isConnected()) {
            Log.d(this.getClass().getName(), String.format("%s is already connect ", device.getName()));
            BleConnectEvent event = new BleConnectEvent(1, "connected");
            if (eventSink != null) {
                eventSink.success(JSON.toJSONString(event));
            }
            runningMode = GATT_MODE;
            return;

        }


        connectRequest = gattManager
                .connect(device)
                .useAutoConnect(false)
                .timeout(5000);

        connectRequest.enqueue();
    }

    /**
     * Cancels any pending attempt, disconnects only a live link and forgets the device, so the
     * next startScane scans again.
     */
    public void disconnectDevice() {
        if (connectRequest != null) {
            connectRequest.cancelPendingConnection();
        }
        if (gattManager.isConnected()) {
            gattManager.disconnect().enqueue();
        }
        device = null;
    }


    /**
     * Devices without a name are skipped. Each name is searched with find(), so a partial match is
     * enough; for example, deviceName "TV" matches both "TV-01" and "ATV". The first match is
     * stored, connected and the scan is stopped. A deviceName that is not a valid regular
     * expression makes Pattern.compile throw PatternSyntaxException on the scan callback.
     */
    private void filterDevice(List<ScanResult> results) {
        for (ScanResult r : results) {
            Log.d(this.getClass().getName(), String.format("device name: %s mac:%s", r.getDevice().getName(), r.getDevice().getAddress()));
            if (TextUtils.isEmpty(r.getDevice().getName())) {
                continue;
            }
            String name = r.getDevice().getName();
            Pattern pattern = Pattern.compile(deviceName);
            Matcher matcher = pattern.matcher(name);
            if (matcher.find()) {
                device = r.getDevice();
                connectDevice(device);
                stopScane();

                break;
            }

        }
    }
}
