// Stand-in for Baidu's speech SDK (the cloud recogniser and the microphone), which can't be had.
// It keeps its listeners and what it is sent; hear(phrase) stands for the recogniser hearing a
// phrase between asr.start and asr.stop, delivered as the SDK does, as event asr.partial.
package com.baidu.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    private final List<EventListener> listeners = new ArrayList<>();
    /** Each command sent, as "NAME" or "NAME PARAMS". */
    public final List<String> sent = new ArrayList<>();
    private boolean listening;

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        sent.add(params == null ? name : name + " " + params);
        if ("asr.start".equals(name)) {
            listening = true;
        } else if ("asr.stop".equals(name)) {
            listening = false;
        }
    }

    public void hear(String phrase) throws JSONException {
        if (!listening) {
            return;
        }
        String params = new JSONObject()
                .put("result_type", "final_result")
                .put("results_recognition", new JSONArray().put(phrase))
                .toString();
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent("asr.partial", params, null, 0, 0);
        }
    }
}
