/*
 * Routes Flutter method calls to CarBleUtil: sendCmd forwards the mode and state strings, while
 * isEnable and enable report or request the Bluetooth state. CarBleUtil.init must have run first.
 */
package com.torvezo.torvezo.uitl;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BleMesssageChannel  implements MethodChannel.MethodCallHandler {
    public final static String channelName = "com.torvezo.ble/car";


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("sendCmd")) {
            // lowMode defaults to false when the caller omits it.
            CarBleUtil.sendCmd(call.<String>argument("mode"), call.<String>argument("state"), call.hasArgument("lowMode") ? call.<Boolean>argument("lowMode") : false);
            result.success("success");
        } else if (call.method.equals("isEnable")) {
            result.success(CarBleUtil.isBleEnabled());
        } else if (call.method.equals("enable")) {
            result.success(CarBleUtil.enableBle());
        }
    }
}
