// Stand-in for Baidu's speech SDK (the cloud recogniser and the microphone), which can't be had.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    private static EventManager lastCreated;

    public static EventManager create(Context context, String name) {
        lastCreated = new EventManager();
        return lastCreated;
    }

    /** The recogniser that the app made last: where the start and the tests say what is heard. */
    public static EventManager lastCreated() {
        return lastCreated;
    }
}
