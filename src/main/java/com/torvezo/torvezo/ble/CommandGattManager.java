/*
 * Turns a BleCommandModel into a 9-byte command frame and writes it to the command characteristic
 * of a connected peripheral through the BleManager request queue. On each connection,
 * isRequiredServiceSupported looks up the command characteristic in service LBS_UUID_SERVICE and
 * caches it; until that is done, neither send method writes anything. sendCommandWithCallBack
 * reports every finished write, failed or not, through one callback, which CommandBleManager uses
 * to chain writes. sendCommand instead ignores calls while an earlier write is still pending.
 */
package com.torvezo.torvezo.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torvezo.torvezo.model.BleCommandModel;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.SuccessCallback;

public class CommandGattManager extends BleManager {
    public static final UUID LBS_UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID LBS_UUID_NOTIFE_CHAR =  UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID LBS_UUID_COMMAND_CHAR = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The first three bytes of every frame, written in this order.
     */
    private static byte ORDER_HEAD_0 = 0x5a;
    private static byte ORDER_HEAD_1 = 0x6b;
    private static byte ORDER_OPCODE = 0x02;
    //消息体长度 对于应用程序来说只有控制指令有效 所以默认长度是0x05
    private static byte MSG_BODY_LENGTH = 0x05;
    //指令表
    private static byte ORDER_DIRECTION_FORWARD = 0x01;//方向 前进
    private static byte ORDER_DIRECTION_BACKWARD = 0x02;//方向 后退
    private static byte ORDER_DIRECTION_LEFT = 0x04;//方向 左转
    private static byte ORDER_DIRECTION_RIGHT = 0x08;//方向 右转
    private static byte ORDER_DIRECTION_STOP = 0x10;//方向 停止转向 归零
    private static byte ORDER_SPEED_ADJUST = 0x20;//方向 指定速度
    /**
     * The gear values are written whole as the byte at index 6.
     */
    private static byte ORDER_SPEED_1_GEAR = 0x3c;//速度 三档变速的一档；
    private static byte ORDER_SPEED_2_GEAR = 0x50;//速度 三档变速的二档；
    private static byte ORDER_SPEED_3_GEAR = 0x64;//速度 三档变速的三档；
    private static byte ORDER_SWING_OFF = 0x00;//摇摆停止
    private static byte ORDER_SWING_ON = 0x01;//摇摆开始
    /**
     * Replaced on each service discovery; null means no usable characteristic has been found, and
     * sends are skipped.
     */
    private BluetoothGattCharacteristic commandGattCharacteristic;
    /**
     * Used only by sendCommand; it is set before the write is queued and cleared on both done and
     * fail.
     */
    private boolean isSendingCommand = false;


    public CommandGattManager(@NonNull Context context) {
        super(context);
    }

    public CommandGattManager(@NonNull Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * If no characteristic is cached, this returns without calling successCallback, so a caller
     * that chains from that callback stops there.
     */
    public void sendCommandWithCallBack(BleCommandModel command, SuccessCallback successCallback) {
        if (commandGattCharacteristic == null) {
            return;
        }
        byte[] realCommand = convertCommand(command);
        Log.d(this.getClass().getName(), "send gatt command " + realCommand.length);
        logByteArray(realCommand);
        // A failed write is passed to the same success callback, so the chained GATT loop
        // continues after errors instead of stopping.
        writeCharacteristic(commandGattCharacteristic, realCommand, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .fail((device, status) -> successCallback.onRequestCompleted(device))
                .done(successCallback)
                .enqueue();
    }

    public void sendCommand(BleCommandModel command) {
        if (commandGattCharacteristic == null) {
            return;
        }
        if (isSendingCommand) {
            return;
        }
        byte[] realCommand = convertCommand(command);
        isSendingCommand = true;
        writeCharacteristic(commandGattCharacteristic, realCommand, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .fail((device, status) -> isSendingCommand = false)
                .done((device) -> isSendingCommand = false)
                .enqueue();

    }


    /**
     * Prints each byte in hex without zero padding, so 0x05 prints as "5", and bytes from 0x80
     * upward print sign-extended, as "ffffff" followed by two digits.
     */
    public void logByteArray(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (byte c : b) {
            sb.append(Integer.toHexString(c));
            sb.append("-");
        }
        Log.d(getClass().getName(), sb.toString());
    }


    /**
     * Frame layout: two head bytes, opcode, 0, body length, flag byte, gear byte, swing byte and
     * checksum. With p=false, "forward", "left", gearChange, "two" and shake, the flags are
     * 0x01|0x04|0x20=0x25, giving 5a 6b 02 00 05 25 50 01 42.
     */
    public byte[] convertCommand(BleCommandModel model) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(ORDER_HEAD_0);
        byteArrayOutputStream.write(ORDER_HEAD_1);
        byteArrayOutputStream.write(ORDER_OPCODE);
        byteArrayOutputStream.write(0);//payload length 应用的payloadlength改为0
        byteArrayOutputStream.write(MSG_BODY_LENGTH);
        int intData = 0;
        // p sets the stop bit, and further down it also suppresses the speed-adjust bit and forces
        // swing off. The direction bits are still OR'd in.
        if (model.getP()) {
            intData = ORDER_DIRECTION_STOP;
        }
        if ("forward".equals(model.getVerticalDirection())) {
            intData = intData | ORDER_DIRECTION_FORWARD;
        } else if ("backward".equals(model.getVerticalDirection())) {
            intData = intData | ORDER_DIRECTION_BACKWARD;
        }
        // "limitLeft" and "limitRight" set the same bits as "left" and "right".
        if ("left".equals(model.getDirection()) || "limitLeft".equals(model.getDirection())) {
            intData = intData | ORDER_DIRECTION_LEFT;
        } else if ("right".equals(model.getDirection()) || "limitRight".equals(model.getDirection())) {
            intData = intData | ORDER_DIRECTION_RIGHT;
        }
        if (!model.getP() && model.getGearChange()) {
            intData = intData | ORDER_SPEED_ADJUST;
        }
        byteArrayOutputStream.write(intData);
        // A null or unrecognised gear string falls back to first gear.
        if ("one".equals(model.getGears())) {
            byteArrayOutputStream.write(ORDER_SPEED_1_GEAR);
        } else if ("two".equals(model.getGears())) {
            byteArrayOutputStream.write(ORDER_SPEED_2_GEAR);
        } else if ("three".equals(model.getGears())) {
            byteArrayOutputStream.write(ORDER_SPEED_3_GEAR);
        } else {
            byteArrayOutputStream.write(ORDER_SPEED_1_GEAR);
        }
        //处理摇摆
        if (model.getP()) {
            byteArrayOutputStream.write(ORDER_SWING_OFF);
        } else if (model.getShake()) {
            byteArrayOutputStream.write(ORDER_SWING_ON);
        } else {
            byteArrayOutputStream.write(ORDER_SWING_OFF);
        }
        byte[] commandByte = byteArrayOutputStream.toByteArray();
        // Every byte here is below 0x80, so summing signed bytes gives the unsigned sum. In the
        // example, 322 & 0xFF = 0x42.
        int sum = 0;
        for (byte b : commandByte) {
            sum += b;
        }
        byteArrayOutputStream.write(sum & 0xFF);
        return byteArrayOutputStream.toByteArray();


    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        // A new callback object is returned on each call, and it holds no state of its own.
        return new CommandGattManagerGattCallback();
    }

    private class CommandGattManagerGattCallback extends BleManagerGattCallback {

        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // The cached characteristic is reset before each lookup, so one from a previous device
            // is never reused. A characteristic counts as found only if it advertises
            // PROPERTY_WRITE.
            BluetoothGattService service = gatt.getService(LBS_UUID_SERVICE);
            commandGattCharacteristic = null;
            if (service != null) {
                commandGattCharacteristic = service.getCharacteristic(LBS_UUID_COMMAND_CHAR);
            }
            return commandGattCharacteristic != null && (commandGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
        }

        /**
         * Nothing is cleared here; the cached characteristic is replaced at the next service
         * discovery.
         */
        @Override
        protected void onServicesInvalidated() {

        }
    }
}
