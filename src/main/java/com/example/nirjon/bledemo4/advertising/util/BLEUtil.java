/*
 * Loads the native library "ble" when the class is first used and declares get_rf_payload, which
 * that library implements.
 */
package com.example.nirjon.bledemo4.advertising.util;

public class  BLEUtil {

    static {
        System.loadLibrary("ble");
    }

    public static native void get_rf_payload(int channel, byte[] address, int address_length, byte[] payload, int length, byte[] rf_payload);
}
