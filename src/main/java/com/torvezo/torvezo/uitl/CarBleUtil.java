/*
 * Turns car control commands into BLE advertisement packets and keeps all of its state in static
 * fields. init must run first, since it builds the advertise settings and fetches the Bluetooth
 * manager, adapter and advertiser. sendCommand maps a BleCommandModel to a mode and a state code,
 * and sendCmd prefixes them with the base payload and the controller code. sendByteCmd then packs
 * that into ten bytes with a sequence number and a checksum, runs BLEUtil.get_rf_payload for a
 * channel, and restarts advertising with the result. Mode "7F" sends cycle through channels 37, 38
 * and 39.
 */
package com.torvezo.torvezo.uitl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

import com.example.nirjon.bledemo4.advertising.util.BLEUtil;
import com.torvezo.torvezo.model.BleCommandModel;

import java.util.Random;

public class CarBleUtil {
    private static final String HEX = "0123456789abcdef";

    /**
     * Channel for non-hopping sends; it changes only when a "7F" command first replaces the
     * controller code.
     */
    private static int channelNum = 37;
    /**
     * Index into roundChannelArray for the next hopping send; it wraps from 2 back to 0.
     */
    private static int roundChannelIndex = 0;
    private static Context context;

    private static BluetoothAdapter myAdapter;
    private static BluetoothManager myManager;
    private static BluetoothLeAdvertiser myAdvertiser;
    private static BleCommandModel currentModel;

    private static AdvertiseSettings myAdvertiseSettings;
    private static AdvertiseSettings lowAdvertiseSettings;
    private static AdvertiseSettings advertiseSettingsSecond;
    private static AdvertiseSettings advertiseSettingsThird;
    private static AdvertiseData myAdvertiseData;

    /**
     * Byte counter placed in each packet; incrementing it past 127 wraps to -128 under Java byte
     * arithmetic.
     */
    private static byte mSequence = 0x01;
    /**
     * Set after each startAdvertising call, so the next send stops the previous advertisement
     * first.
     */
    private static boolean mAdvertising = false;
    private static String mModeCode = "01";
    private static String mStateCode = "00";
    private static String mBasePayload = "5443";
    private static final String orgCtlModeCode = "FE609C1B";
    /**
     * Starts as orgCtlModeCode and is replaced once, on the first "7F" command, by eight random
     * decimal digits; nothing here sets it back.
     */
    private static String mControllerModelCode = orgCtlModeCode;
    /**
     * Ten hex digits, giving the five bytes passed to get_rf_payload with each packet.
     */
    private static String mRawAddress = "CCCCCCCCCC";

    private static final int[] roundChannelArray = new int[]{37, 38, 39};

    public static boolean isAdvertising() {
        return mAdvertising;
    }
    public static boolean isBleEnabled() {
        // Reads through myManager, so init must have run or this throws NullPointerException.
        return myManager.getAdapter().isEnabled();
    }
    public static boolean enableBle() {
        boolean result = myManager.getAdapter().enable();
        if (result) {
            // The advertiser is fetched again after a successful enable request, because init
            // returns before fetching one when Bluetooth is off.
            myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
        }
        return result;
    }
    public static boolean init(Context mContext) {
        context = mContext;
        mSequence = 0x01;
        mAdvertising = false;
        myAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // The 100 ms timeout makes each advertisement stop on its own; sendByteCmd starts every
        // command with these settings.
        lowAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(100)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        advertiseSettingsSecond = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(100)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();
        advertiseSettingsThird = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(100)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
                .build();
        myManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
         myAdapter = myManager.getAdapter();
         // Returns false when Bluetooth is off or no LE advertiser exists; the settings and
         // manager are already set by then, so enableBle can follow.
         if (!isBleEnabled()) return false;
         myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
         if (myAdvertiser == null) return false;
         return true;
    }
    public static boolean stopAdvertising(AdvertiseCallback myCallback) {
        if (myAdvertiser == null) return false;
        // A null callback falls back to myLogCallback, the callback sendByteCmd starts every
        // advertisement with.
        myAdvertiser.stopAdvertising(myCallback == null ? myLogCallback : myCallback );
        mAdvertising = false;
        return true;
    }
    public static void sendCommand(BleCommandModel model) {
        //刹车指令，最高优先级
        if (currentModel == null) currentModel = model;
        // The checks run in priority order and each returns after one send: shake first, then both
        // directions "none" without P, then P.
        if (model.getShake()) {
            sendCmd("11", "10", true);
            return;
        }

        if (model.getVerticalDirection().equals("none") && model.getDirection().equals("none") && !model.getP()) {
            sendCmd("11", "00", true);
            return;
        }
        if (model.getP()) {
            sendCmd("21", "20", true);
            return;
        }

        if (model.getVerticalDirection().equals("none") && model.getDirection().equals("none")) {
            sendCmd("21","00", true);
            return;
        }

        // The mode is the gear code, and the state is two hex digits, vertical then horizontal.
        // Example: gear "two" with "forward" and "right" gives mode "02" and state "9A".
        String gearState = "01";
        if ("two".equals(model.getGears())) {
            gearState = "02";
        } else if ("three".equals(model.getGears())) {
            gearState = "03";
        }

        StringBuffer buffer = new StringBuffer();
        if ("forward".equals(model.getVerticalDirection())) {
            buffer.append("9");
        } else if ("backward".equals(model.getVerticalDirection())) {
            buffer.append("A");
        } else {
            buffer.append("0");
        }

        if ("left".equals(model.getDirection())) {
            buffer.append("9");
        } else if ("limitLeft".equals(model.getDirection())) {
            buffer.append("1");
        } else if ("right".equals(model.getDirection())) {
            buffer.append("A");
        } else if ("limitRight".equals(model.getDirection())) {
            buffer.append("2");
        } else {
            buffer.append("0");
        }
        sendCmd(gearState, buffer.toString() , true);
    }

    public static void sendCmd(String mode, String state, boolean lowMode) {
        boolean changeCodeFlag = false;
        if (mode.equals("7F")) {
            if (mControllerModelCode.equals(orgCtlModeCode)) {
                StringBuffer buffer = new StringBuffer();
                // Eight random decimal digits, so the last two always parse as hex in 0x00–0x99.
                // Example: a code ending in 57 gives 0x57 = 87, and 87 % 3 = 0 selects channel 37.
                for (int i = 0; i < 8; i++) {
                    Random rand = new Random();
                    buffer.append(rand.nextInt(10));
                }
                mControllerModelCode = buffer.toString();
                int channelIndex = Integer.parseInt(mControllerModelCode.substring(mControllerModelCode.length() - 2),16) % 3;
                switch (channelIndex) {
                    case 0:
                    default:
                        channelNum = 37;
                        break;
                    case 1:
                        channelNum = 38;
                        break;
                    case 2:
                        channelNum = 39;
                        break;
                }
            }
            // Every "7F" send hops channels, even after the code has been replaced.
            changeCodeFlag = true;
        }
        // With a two-digit mode and state the command is 16 hex digits: four of base payload,
        // eight of controller code, then mode and state, which hexToBytes turns into eight bytes.
        StringBuffer buffer = new StringBuffer(mBasePayload);
        buffer.append(mControllerModelCode);
        sendByteCmd(buffer.append(mode).append(state).toString(), changeCodeFlag);
    }

    public static void sendByteCmd(String cmd, boolean isRoundChannel) {

        // With no advertiser, this call only fetches it again and drops the command; a later send
        // can then go out.
        if (myAdvertiser == null) {
            myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
            Log.d("CarBleUtil", "sendByteCmd with myAdvertiser null");
            return;
        }
        // The previous advertisement is stopped before the new one starts, so only the latest
        // command is advertised.
        if (isAdvertising()) {
            myAdvertiser.stopAdvertising(myLogCallback);
            mAdvertising = false;
        }

        byte[] macBytes = hexToBytes(mRawAddress);
        boolean isNotHopping = !isRoundChannel;
        // Non-hopping sends bump the sequence every time, but hopping sends bump it only at index
        // 0, so the three copies on channels 37, 38 and 39 share one sequence number.
        if (isNotHopping) {
            mSequence ++;
        } else if (roundChannelIndex == 0) {
            mSequence ++;
        }

        byte[] postCode = hexToBytes(cmd);
        // Bytes 0–7 come from the command, byte 8 holds the sequence and byte 9 the checksum.
        byte[] dataBytes = new byte[10];
        for (int i = 0; i < postCode.length; i++) {
            dataBytes[i] = postCode[i];
        }
        dataBytes[8] = mSequence;
        byte checkSum = 0;
        // The checksum is the sum of bytes 0–8 truncated to one byte. Example: bytes summing to
        // 300 give (byte) 300 = 44.
        for (int j = 0; j < 10 - 1; j++) {
            checkSum = (byte) (checkSum + dataBytes[j]);
        }
        dataBytes[9] = checkSum;

        // The output buffer is the address plus the data plus five bytes: 5 + 10 + 5 = 20, filled
        // by get_rf_payload.
        byte[] mylastbytes = new byte[macBytes.length + dataBytes.length + 5];
        if (isNotHopping) {
            BLEUtil.get_rf_payload(channelNum, macBytes, macBytes.length, dataBytes, dataBytes.length, mylastbytes);
        } else {
            BLEUtil.get_rf_payload(roundChannelArray[roundChannelIndex], macBytes, macBytes.length, dataBytes, dataBytes.length, mylastbytes);
        }
        AdvertiseData advSettingsData = new AdvertiseData.Builder().addManufacturerData(65520, mylastbytes).build();
        myAdvertiseData = advSettingsData;

        if (isNotHopping) {
            myAdvertiser.startAdvertising(lowAdvertiseSettings, advSettingsData, myLogCallback);
        } else {
            myAdvertiser.startAdvertising(lowAdvertiseSettings, advSettingsData, myLogCallback);
        }
        mAdvertising = true;
        if (isNotHopping) {
            return;
        }
        // Only hopping sends advance the channel index, cycling 0, 1, 2, 0.
        roundChannelIndex ++;
        if (roundChannelIndex >= 3) {
            roundChannelIndex = 0;
        }
    }

    private static byte StrToByte(String str) {
        int code = 0;
        if (str.length() == 1) {
            // One character maps straight to its index in HEX, and two are combined as high and
            // low nibble. HEX holds only lowercase digits, so input must be lowercase.
            code = HEX.indexOf(str) & 0xFF;
        } else {
            code = (CharToByte(str.charAt(0)) << 4) | CharToByte(str.charAt(1));
        }
        return (byte)code;
    }
    private static byte CharToByte(char str) {
        return (byte)HEX.indexOf(str);
    }
    private static String bytesToStr(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder("");
        int i = 0;
        while (i != len) {
            // A zero high nibble would print a single digit, so a 0 is padded; each byte is
            // followed by a space. Example: {0x0A, 0xF3} gives "0a f3 ".
            if ((bytes[i] & 0xF0) == 0) {
                sb.append("0");
                sb.append(HEX.charAt(bytes[i] & 0x0F));
            } else {
                sb.append(HEX.charAt((bytes[i] >> 4) & (0x0F)));
                sb.append(HEX.charAt((bytes[i]) & 0x0F));
            }
            sb.append(" ");
            i++;
        }
        return sb.toString();
    }

    static String byteArrToString(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes one char by numeric cast, with no charset decoding, so negative
            // bytes sign-extend into chars from 0xFF80 up.
            chars[i] = (char) data[i];
        }
        return new String(chars);
    }

    public static String getBd(String data) {
        // Null input, empty input or input of odd length after spaces are removed gives "00".
        if (data == null || data.equals("")) {
            return "00";
        }
        String newStr = data.replaceAll(" ", "");
        int len = newStr.length();
        if (len % 2 !=0){
            return "00";
        }
        int sum = 0;
        for (int i = 0; i <= len - 1; i += 2){
            // Sums the value of each two-digit byte. Example: "12 34" gives 0x12 + 0x34 = 70,
            // which hexInt formats as "0046".
            sum = sum + Integer.parseInt(newStr.substring(i, i + 2), 16);
        }
        return hexInt(sum);
    }

    private static String hexInt(int data) {
        // Writes the number in base 256 with two hex digits per place and at least four digits.
        // Example: 70000 gives quotient 273 and remainder 112; 273 recurses to "0111", so the
        // result is "011170".
        int qu = data / 256;
        int yu = data % 256;
        if (qu > 255) {
            return (hexInt(qu) + format(yu));
        } else {
            return (format(qu) + format(yu));
        }
    }

    private static String format(int data) {
        String str = Integer.toHexString(data);
        return str.length() < 2 ? "0" + str : str;
    }

    public static byte[] hexToBytes(String hexString) {
        // An odd-length string gets a leading 0. Example: "ABC" becomes "0ABC" and then the bytes
        // 0x0A and 0xBC.
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        byte[] result = new byte[hexString.length() / 2];

        for (int i = 0; i < result.length; i++) {
            int index = i * 2;

            int value = Integer.parseInt(hexString.substring(index, index + 2), 16);

            result[i] = (byte) value;
        }

        return result;
    }

    public static String byteToHexStr(byte[] data) {
        StringBuffer buffer = new StringBuffer();

        for (byte b : data) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);

            if (hex.length() > 1) {
                buffer.append(hex);
            } else {
                buffer.append("0");
                buffer.append(hex);
            }
        }

        return buffer.toString();
    }
    /**
     * Used for every start and stop in this class; it only logs the outcome and changes no state
     * here.
     */
    static AdvertiseCallback myLogCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.v("Tag", "Advertise start failed: " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.v("TAG", "Advertise start succeeds: " + settingsInEffect.toString());
        }
    };
}
