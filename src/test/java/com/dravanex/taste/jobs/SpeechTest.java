/*
 * Checks reading aloud and voice input through the page bridge under Robolectric. Before launch it
 * sets the manufacturer and registers a text-to-speech engine with the package manager. It then
 * drives Robolectric's speech shadows by hand, reporting engine init and recognition results, and
 * counts the exact QNBridgeCallback and javascript strings that reach the page.
 */
package com.dravanex.taste.jobs;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: reading text aloud and voice interaction, from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class SpeechTest {
    private final AppHarness app = new AppHarness();
    /**
     * Everything sent to the page so far, kept across calls of count, so counts cover the whole
     * test and a callback name used once must appear exactly once.
     */
    private final List<String> page = new ArrayList<>();

    @After
    public void close() {
        app.close();
    }

    /**
     * Adds what was sent since the last look, then counts lines equal to the text as a whole, not
     * lines that merely contain it.
     */
    private int count(String text) {
        page.addAll(app.sent());
        int n = 0;
        for (String s : page) if (s.equals(text)) n++;
        return n;
    }

    @Test
    public void readsTextsAloudAndHandsRecognisedSpeechToThePage() throws Exception {
        // a Xiaomi phone with the system speech engine
        ShadowBuild.setManufacturer("Xiaomi");
        // A ResolveInfo answering the speech service intent makes the package manager list an
        // installed engine.
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        app.launch();

        app.call("setVoiceInteractionBroadcastListener", "[{\"callback\":\"speak\"},\"l\",\"lErr\"]");
        app.call("voiceInteractionBroadcast", "[{\"content\":\"Add salt\"},\"r1\",\"r1Err\"]");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test itself reports a successful init to the listener the app handed to
        // TextToSpeech.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        app.waitFor(3000, () -> count("QNBridgeCallback(\"speak\",{\"status\":\"end\"})") > 0);
        app.call("voiceInteractionBroadcast", "[{\"content\":\"Stir well\"},\"r2\",\"r2Err\"]");
        app.pump(300);
        assertEquals(1, count("QNBridgeCallback(\"r2\",\"{}\")"));
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Add salt"));
        assertEquals("Stir well", shadowOf(tts).getLastSpokenText());
        // Expects at least two start and two end statuses, one pair for each text spoken.
        assertTrue(count("QNBridgeCallback(\"speak\",{\"status\":\"start\"})") >= 2);
        assertTrue(count("QNBridgeCallback(\"speak\",{\"status\":\"end\"})") >= 2);

        app.call("stopVoiceInteractionBroadcast", "[{},\"stop\",\"stopErr\"]");
        assertEquals(1, count("QNBridgeCallback(\"stop\",\"{}\")"));
        assertTrue(shadowOf(tts).isShutdown());
        app.call("voiceInteractionBroadcast", "[{\"content\":\"\"},\"r3\",\"r3Err\"]");
        // An empty text after stopping fails with error 1102; this error payload arrives as a
        // quoted string with escaped quotes, unlike the status objects.
        assertEquals(1, count("QNBridgeCallback(\"r3\",\"{\\\"errorCode\\\":1102}\")"));

        app.call("setVoiceInteractionContentListener", "[{\"callback\":\"heard\"},\"c\",\"cErr\"]");
        assertEquals(1, count("QNBridgeCallback(\"c\",\"{}\")"));
        app.call("voiceInteractionStatusChange", "[{\"status\":\"on\"},\"on\",\"onErr\"]");
        assertEquals(1, count("QNBridgeCallback(\"on\",\"{}\")"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        for (String said : new String[]{"next step", "hello"}) {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(said)));
            shadowOf(recognizer).triggerOnResults(results);
            app.pump(200);
            // Each recognised text goes first to the page's handleVoiceInteractionContentInclude,
            // and PageRecorder.lastCallback lets the test answer for the page.
            assertEquals(1, count("javascript:handleVoiceInteractionContentInclude(\"" + said + "\")"));
            // the page's check answers: only "next step" is one of its commands
            PageRecorder.lastCallback.onReceiveValue("{\"isInclude\":" + (said.equals("next step") ? 1 : 0) + "}");
            app.pump(200);
        }
        // Only the text the page accepted with isInclude 1 reaches the heard callback; hello,
        // answered with 0, is dropped.
        assertEquals(1, count("QNBridgeCallback(\"heard\",{\"content\":\"next step\"})"));
        assertEquals(0, count("QNBridgeCallback(\"heard\",{\"content\":\"hello\"})"));
    }
}
