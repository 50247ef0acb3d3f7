/*
 * Hosts the Flutter UI and connects Dart to native code through channels registered in
 * configureFlutterEngine: a BLE message channel, a test channel, an audio-recording channel and a
 * command channel backed by a CommandBleManager. A connection-status event channel is also
 * created. The audio handler pushes each voice JSON it reports back to Dart as "onAudioRecord" on
 * its own channel. onCreate only asks for missing runtime permissions, configureFlutterEngine
 * builds every handler and the manager, and onDestroy releases them, so configuration has to
 * happen before destruction.
 */
package com.torvezo.torvezo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.torvezo.torvezo.ble.CommandBleManager;
import com.torvezo.torvezo.model.BleCommandModel;
import com.torvezo.torvezo.uitl.BaiduAudioRecordChannel;
import com.torvezo.torvezo.uitl.BleMesssageChannel;
import com.torvezo.torvezo.uitl.CarBleUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends FlutterActivity {

    /**
     * Both channel names must match the strings used on the Dart side, or calls and events never
     * arrive.
     */
    private static String BLECOMMANDCHANNEL = "com.torvezo.ble/command";
    private static String bleConnectionEventName = "com.torvezo.ble/connectionStatus";
    /**
     * The audio handler, the channels and the manager are kept in fields because the audio
     * callback and onDestroy use them after configureFlutterEngine returns.
     */
    BaiduAudioRecordChannel baiduAudioRecordChannelHandler;
    MethodChannel baiduAudioChannel;
    MethodChannel commandChanngel;
    EventChannel bleConnectionEvent;

    private CommandBleManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermission();
    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in one request; 123
     * is just the request code passed back with the result.
     */
    private void initPermission() {
        String permissions[] = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ArrayList<String> permissionStringReq = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                permissionStringReq.add(p);
            }
        }

        // When everything is already granted, no permission request is made.
        if (!permissionStringReq.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionStringReq.toArray(new String[permissionStringReq.size()]),
                    123);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler and the manager are created in configureFlutterEngine, so this relies on the
        // engine having been configured before destruction.
        baiduAudioRecordChannelHandler.destory();
        // Stopping the command loop first clears the GATT loop flag, so a write that finishes
        // during the disconnect does not queue another one.
        manager.stopCommandTimer();
        manager.disconnectDevice();
    }


    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {

        super.configureFlutterEngine(flutterEngine);
        // CarBleUtil is given the application context before any channel can trigger the advertise
        // loop that uses it, and the application context outlives this activity.
        CarBleUtil.init(this.getApplicationContext());

        new MethodChannel(flutterEngine.getDartExecutor(), BleMesssageChannel.channelName)
                .setMethodCallHandler(new BleMesssageChannel());


        // Answers every method on this channel with "success", whatever its name or arguments.
        new MethodChannel(flutterEngine.getDartExecutor(), "com.torvezo.sample/tong")
                .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        result.success("success");
                    }
                });


        baiduAudioRecordChannelHandler = new BaiduAudioRecordChannel();
        // The handler gets its context before it is registered on the channel, so it is ready for
        // the first call from Dart.
        baiduAudioRecordChannelHandler.initWithContext(this.getApplicationContext());

        baiduAudioChannel = new MethodChannel(flutterEngine.getDartExecutor(), BaiduAudioRecordChannel.channelName);
        baiduAudioChannel.setMethodCallHandler(baiduAudioRecordChannelHandler);


        // Each voice JSON string is wrapped in a map under "cmd" and sent to Dart as the method
        // "onAudioRecord" on the same channel this handler serves.
        baiduAudioRecordChannelHandler.setCallback(new BaiduAudioRecordChannel.VoiceRecordCallback() {
            @Override
            public void onRecordCallBack(String voiceJSON) {
                HashMap<String, Object> arguments = new HashMap<>();
                arguments.put("cmd", voiceJSON);
                baiduAudioChannel.invokeMethod("onAudioRecord", arguments);
            }


        });

        // The event channel must exist before the manager is created, because the manager's
        // constructor installs the stream handler on it.
        bleConnectionEvent = new EventChannel(flutterEngine.getDartExecutor(), bleConnectionEventName);

        manager = new CommandBleManager(getApplicationContext(), bleConnectionEvent);

        commandChanngel = new MethodChannel(flutterEngine.getDartExecutor(), BLECOMMANDCHANNEL);
        // Each known method name maps to one manager call and answers an empty string, and any
        // other name gets error code "-2".
        commandChanngel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                if (manager == null) {
                    result.error("-1", "初始化失败", null);
                }
                switch (call.method) {
                    case "disconnectDevice":
                        manager.disconnectDevice();
                        result.success("");
                        break;
                    case "setRunningMode":
                        // Dart must pass an integer here; 0 selects advertising and any other
                        // value is treated as GATT mode when the loop starts.
                        manager.setRunningMode((Integer) call.arguments);
                        result.success("");
                        break;
                    case "stopScane":
                        manager.stopScane();
                        result.success("");
                        break;
                    case "starCommandTimer":
                        manager.starCommandTimer();
                        result.success("");
                        break;
                    case "stopCommandTimer":
                        manager.stopCommandTimer();
                        result.success("");
                        break;
                    case "startScan":
                        // The name is used by the manager as a regular expression, matched against
                        // advertised device names.
                        String deviceName = call.arguments();
                        manager.startScane(deviceName);
                        result.success("");
                        break;
                    case "changeCommand":
                        String modelString = call.arguments();
                        // fastjson maps the JSON keys sent by Dart onto BleCommandModel's
                        // properties, and that model becomes what the running loop sends.
                        BleCommandModel model = JSON.parseObject(modelString, BleCommandModel.class);
                        manager.changeCommand(model);
                        result.success("");
                        break;
                    default:
                        result.error("-2", "无效方法", null);
                }
            }
        });
    }
}
