/*
 * Bridges a Flutter method channel to a Baidu speech recognizer: Flutter sends start and stop, and
 * recognized text comes back through the VoiceRecordCallback set on this object. initWithContext
 * must run before start or stop, because it creates the recognizer, registers this object as its
 * listener and fills the shared parameter map. Each start adds the pid to that map and sends the
 * map as JSON. Recognizer events arrive in onEvent, which passes on either the raw NLU payload or
 * the first recognition candidate.
 */
package com.torvezo.torvezo.uitl;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduAudioRecordChannel implements MethodChannel.MethodCallHandler, EventListener {
    public final static String channelName = "com.torvezo.audio/car";

    private static String APP_ID     = "YOUR_APP_ID";
    private static String APP_KEY    = "YOUR_APP_KEY";
    private static String SECRET     = "YOUR_SECRET";
    /**
     * Insertion-ordered map reused across starts; each start overwrites the "pid" entry rather
     * than adding a new one.
     */
    Map<String, Object> baseParams = new LinkedHashMap<>();

    private EventManager asr;

    VoiceRecordCallback callback;

    public void setCallback(VoiceRecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("start".equals(call.method)) {
            String pid = call.argument("pid");
            if (pid == null) {
                // Used when the caller passes no pid argument.
                pid = "1537";
            }
            Log.d("BaiduAudioRecordChannel", "BaiduAudioRecordChannel => start");
            start(pid);
            result.success("");
        } else if ("stop".equals(call.method)) {
            Log.d("BaiduAudioRecordChannel", "BaiduAudioRecordChannel => stop");
            stop();
            result.success("");
        } else if ("load".equals(call.method)) {
            result.success("");
        } else if ("unload".equals(call.method)) {
            result.success("");
        }
    }

    public void initWithContext(Context context) {
        asr = EventManagerFactory.create(context, "asr");
        asr.registerListener(this);
        initParam();
    }

    public void destory() {
        // 必须与registerListener成对出现。否则可能造成内存泄露。
        asr.unregisterListener(this);
    }

    public void initParam() {
        baseParams.put("accept-audio-volume", false);
        baseParams.put("appid", APP_ID);
        baseParams.put("key", APP_KEY);
        baseParams.put("secret", SECRET);
    }

    public void start(String pid) {
        baseParams.put("pid", pid);

        // Serializes every entry set so far, so initParam must have run for the credentials to be
        // included.
        String json = new JSONObject(baseParams).toString();
        asr.send("asr.start", json, null, 0, 0);
    }

    public void stop() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Log.e("BaiduAudioRecordChannel", String.format("name: %s, params: %s", name, params));
        // Only partial-result events are handled; every other event is just logged.
        if (name.equals("asr.partial")) {
            try {
                Log.d("BaiduAudioRecordChannel", "onevent call back:" + params);
                JSONObject jsonObject = new JSONObject(params);
                // getString throws JSONException when result_type is absent, and the catch below
                // then logs it, so no callback fires. For NLU results the payload is the byte
                // slice starting at offset for length bytes, decoded with the platform default
                // charset, not the params JSON.
                if ("nlu_result".equals(jsonObject.getString("result_type"))) {
                    String nluData = new String(data, offset, length);
                    Log.d("BaiduAudioRecordChannel", "work:" + nluData);
                    if (callback != null) {
                        callback.onRecordCallBack(nluData);
                    }
                } else {
                    JSONArray array = jsonObject.getJSONArray("results_recognition");
                    // Only the first candidate is forwarded, and an empty array forwards nothing.
                    if (array != null && array.length() > 0) {
                        String work = array.getString(0);
                        Log.d("BaiduAudioRecordChannel", "work:" + work);
                        if (callback != null) {
                            callback.onRecordCallBack(work);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface VoiceRecordCallback {
        /**
         * 回调语音识别结果
         * @param text 识别结果
         */
        void onRecordCallBack(String text);
    }
}
