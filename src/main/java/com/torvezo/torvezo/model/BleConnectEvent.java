/*
 * Holds a numeric code and a status word, set once by the constructor; only getters read them,
 * with no setters.
 */
package com.torvezo.torvezo.model;

/**
 * A connection status change sent to Dart as JSON, e.g. {"code":1,"status":"connected"}.
 */
public class BleConnectEvent {
    private int code;
    private String status;

    public BleConnectEvent(int code, String status) {
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }
}
