/*
 * Exercises the tools screen: swara blocks that sound while pressed and charge the daily
 * allowance, the Swar Tuner page inside a WebView with its request filter and JavaScript bridge,
 * the native tuner listening to a simulated microphone, and the trace's x positions after long
 * uptime. Touches, web requests and audio input are all built in the test and handed to the app's
 * own handlers. The simulated audio source is cleared after each test so it cannot carry into the
 * next.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

/** Swara blocks, the embedded Swar Tuner and the native tuner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameShadow.class)
public class ToolsTest {
    MainActivity activity;

    @Before public void start() { activity = TestApp.start(); }
    @After public void stop() { ShadowAudioRecord.clearSource(); }

    /**
     * Sends one event of the given action at point (1, 1), with both times set to now, then idles
     * so the press or release is handled.
     */
    void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
        TestApp.idle();
    }

    @Test public void holdingASwaraBlockSoundsUntilReleaseAndIsCharged() {
        TestApp.tap(activity, "Swara tools");
        Button sa = TestApp.find(activity, "Play S", Button.class);
        touch(sa, MotionEvent.ACTION_DOWN);
        // Pressing starts a held tone at once.
        assertTrue(activity.playback.audio.holding());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        touch(sa, MotionEvent.ACTION_UP);
        assertFalse(activity.playback.audio.holding());
        long charged = DailyAllowance.LIMIT - activity.allowance.remaining(activity.identity());
        // The charge must be at least the 250 ms of looper time that passed while held, and less
        // than 400 ms.
        assertTrue(String.valueOf(charged), charged >= 250 && charged < 400);
    }

    @Test public void withTheAllowanceUsedUpABlockIsRefused() {
        // The whole daily limit is used up before the tools open.
        activity.allowance.consume(activity.identity(), DailyAllowance.LIMIT);
        TestApp.tap(activity, "Swara tools");
        touch(TestApp.find(activity, "Play S", Button.class), MotionEvent.ACTION_DOWN);
        // The press is refused, and nothing is held.
        assertFalse(activity.playback.audio.holding());
        activity.tools.close();
        // After the tools close, the screen offers sign-in.
        assertTrue(TestApp.screen(activity).contains("Sign in with Google"));
    }

    /**
     * A minimal main-frame GET with no headers, so only the URL differs between the requests
     * below.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void theEmbeddedTunerServesOnlyItsPageAndItsBridgeMovesSa() throws Exception {
        TestApp.tap(activity, "Swara tools");
        TestApp.tap(activity, "Swar Tuner");
        WebView page = null;
        for (View view : TestApp.views(TestApp.root(activity))) if (view instanceof WebView) page = (WebView) view;
        String origin = "https://appassets.androidplatform.net/tuner/";
        WebResourceResponse index = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, get(origin + "index.html"));
        assertEquals("text/html", index.getMimeType());
        assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("app.js"));
        assertEquals("text/javascript", shadowOf(page).getWebViewClient().shouldInterceptRequest(page, get(origin + "app.js")).getMimeType());
        // A path that climbs out of the tuner folder is answered with 403, and so is the same page
        // on another host.
        assertEquals(403, shadowOf(page).getWebViewClient().shouldInterceptRequest(page, get(origin + "../library.json")).getStatusCode());
        assertEquals(403, shadowOf(page).getWebViewClient().shouldInterceptRequest(page, get("https://example.com/tuner/index.html")).getStatusCode());
        // The page reaches the app through the object registered under the name RiyazTuner.
        EmbeddedSwarTuner.Bridge bridge = (EmbeddedSwarTuner.Bridge) shadowOf(page).getJavascriptInterface("RiyazTuner");
        // pitch(62) moves the tonic to MIDI 62, and usage(800) charges 800 ms against the
        // allowance; the idle below runs the main-looper work before the checks.
        bridge.pitch(62);
        bridge.usage(800);
        TestApp.idle();
        assertEquals(62, activity.tonic());
        assertEquals(DailyAllowance.LIMIT - 800, activity.allowance.remaining(activity.identity()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // After another 250 ms, the state the bridge reports to the page carries the new MIDI
        // value.
        assertTrue(bridge.state().contains("\"midi\":62"));
    }

    @Test public void theNativeTunerHearsSaAtZeroCents() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The simulated microphone yields a 220 Hz sine at 44,100 samples per second with
        // amplitude 12,000. The phase continues across reads because frame is kept between calls.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long frame;
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 220 * frame++ / 44100.0));
                return size;
            }
        });
        // MIDI 57 is 220 Hz in equal temperament, so the input sits exactly on Sa.
        activity.prefs.edit().putInt("tonic", 57).commit();
        TestApp.tap(activity, "Tuner");
        TestApp.tap(activity, "Listen");
        TestApp.until(() -> activity.heard.getText().toString().contains("cents"));
        // Clearing listening ends the listening loop before the reading is checked.
        activity.listening = false;
        // The text must show Sa, zero cents with either sign, and a frequency of 220 point
        // something Hz.
        assertTrue(activity.heard.getText().toString(), activity.heard.getText().toString().matches("Sa · [+-]0 cents · 220\\.\\d Hz"));
    }

    @Test public void theTraceKeepsReadingsApartAfterDaysOfUptime() {
        TestApp.tap(activity, "Tuner");
        TestApp.tap(activity, "Trace");
        // Five days of uptime are added before any reading, so the clock values the trace receives
        // are large.
        ShadowSystemClock.advanceBy(Duration.ofDays(5));
        // Six readings are taken 20 ms apart.
        for (int i = 0; i < 6; i++) { activity.dial.update(i, true); ShadowSystemClock.advanceBy(Duration.ofMillis(20)); }
        List<Float> xs = new ArrayList<>();
        activity.dial.draw(new Canvas(Bitmap.createBitmap(400, 220, Bitmap.Config.ARGB_8888)) {
            // approximate returns triples of fraction, x and y, so indexes 1, 4, 7 and so on are
            // the x coordinates.
            @Override public void drawPath(Path path, Paint paint) { float[] points = path.approximate(0.5f); for (int i = 1; i < points.length; i += 3) xs.add(points[i]); }
        });
        // Each x must be strictly greater than the one before, so readings 20 ms apart must still
        // land at distinct positions.
        for (int i = 1; i < xs.size(); i++) assertTrue(xs.toString(), xs.get(i) > xs.get(i - 1));
    }
}
