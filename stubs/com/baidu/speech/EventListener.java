// Stand-in for Baidu's speech SDK (the cloud recogniser and the microphone), which can't be had.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
