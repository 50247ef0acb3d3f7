/*
 * Robolectric tests of the voice channel. Launching MainActivity creates a recogniser, and start
 * and stop on the audio channel send it asr.start and asr.stop. Phrases it hears in between reach
 * Dart as onAudioRecord calls. Each call into Dart is captured as its channel, its method and the
 * cmd entry of its map argument.
 */
package com.torvezo.torvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String AUDIO = "com.torvezo.audio/car";
    private final List<String> toDart = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private EventManager recogniser;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.setDartMethodListener((channel, method, arguments) ->
                toDart.add(channel + " " + method + " " + ((Map<?, ?>) arguments).get("cmd")));
        recogniser = EventManagerFactory.lastCreated();
    }

    @Test
    public void heardPhrasesReachDartBetweenStartAndStop() throws Exception {
        // start answers an empty string. Only phrases heard before stop are passed on, so "stop"
        // never reaches Dart.
        assertEquals("", dart.callMethod(AUDIO, "start", null).value);
        recogniser.hear("forward");
        recogniser.hear("turn left");
        dart.callMethod(AUDIO, "stop", null);
        recogniser.hear("stop");

        // With no start arguments the parameters are JSON that opens with accept-audio-volume
        // false and ends with pid 1537.
        assertTrue(recogniser.sent.get(0).startsWith("asr.start {\"accept-audio-volume\":false,"));
        assertTrue(recogniser.sent.get(0).endsWith(",\"pid\":\"1537\"}"));
        assertEquals("asr.stop", recogniser.sent.get(1));
        assertEquals(List.of(AUDIO + " onAudioRecord forward", AUDIO + " onAudioRecord turn left"), toDart);
    }

    @Test
    public void rulesNluResultMissingTypeAndDestroy() throws Exception {
        byte[] nlu = "{\"intent\":\"go\"}".getBytes(StandardCharsets.UTF_8);
        // An nlu_result event forwards its data bytes as text, here the intent JSON. The second
        // event has no result_type and sends nothing to Dart.
        controller.get().baiduAudioRecordChannelHandler.onEvent("asr.partial", "{\"result_type\":\"nlu_result\"}", nlu, 0, nlu.length);
        controller.get().baiduAudioRecordChannelHandler.onEvent("asr.partial", "{\"results_recognition\":[\"left\"]}", null, 0, 0);
        assertEquals(List.of(AUDIO + " onAudioRecord {\"intent\":\"go\"}"), toDart);

        // A pid given in the start arguments replaces 1537.
        dart.callMethod(AUDIO, "start", Map.of("pid", "1737"));
        assertTrue(recogniser.sent.get(0).endsWith(",\"pid\":\"1737\"}"));
        // The recogniser is listening again after start, yet the phrase heard after destroy
        // reaches no one. Teardown therefore stops the recogniser or drops the app's listener.
        controller.destroy();
        recogniser.hear("forward");
        assertEquals(1, toDart.size());
    }
}
