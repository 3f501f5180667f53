/*
 * Hosts the bundled tuner web page in a WebView and links it to the native practice host. The page
 * is served from the app's assets under one virtual origin, and only a fixed list of tuner files
 * is allowed. A self-rescheduling runnable copies the host's state into a JSON string every 200
 * ms, and the page reads that string through the bridge. The page sends pitch, toggle, usage and
 * account events back the same way. A microphone request is granted at once if the app already
 * holds RECORD_AUDIO; otherwise it waits in `pending` until the caller passes the system result to
 * `permission()`. After `close()`, every queued action and bridge call becomes a no-op.
 */
package com.valvonia.riyaz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

final class EmbeddedSwarTuner {
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private final Activity activity;
  private final NativePracticeTools.Host host;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Volatile because bridge calls read it on a WebView thread while the main thread writes it.
   */
  private volatile String state = "{}";
  private WebView view;
  /**
   * At most one web permission request waits for the system dialog.
   */
  private PermissionRequest pending;
  private boolean closed;
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      if (closed) return;
      // If any host getter throws, the previous snapshot stays and the loop still reschedules.
      try {
        state = new JSONObject()
          .put("allowed", host.allowed())
          .put("playing", host.playing())
          .put("sa", host.sa())
          .put("notation", host.notation())
          .put("midi", host.pitch())
          .put("cents", host.cents())
          .put("available", host.available())
          .toString();
      } catch (Exception ignored) {}
      // Only `close()` removes this callback; the `closed` check stops a run that is already
      // queued.
      ui.postDelayed(this, 200);
    }
  };

  EmbeddedSwarTuner(Activity activity, NativePracticeTools.Host host) {
    this.activity = activity;
    this.host = host;
    // Runs once synchronously, so the state is filled before the page loads, and starts the 200 ms
    // cycle.
    refresh.run();
    view = new WebView(activity);
    view.setBackgroundColor(0xFF091B20);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    view.addJavascriptInterface(new Bridge(), "RiyazTuner");
    view.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView page, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // The scheme, host and an exact file list must all match, so `/tuner/app.js` on this
        // origin passes, while other hosts, other paths or `..` segments get an empty 403.
        if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getHost())
            || path == null
            || !path.matches("/tuner/(index\\.html|app\\.js|engine\\.js|embedded-host\\.js|chromatic-wave\\.js|pitch-worklet\\.js|pitch-worker\\.js|pitch-stability\\.js|compact-tuner\\.js|pitch-choices\\.js|style\\.css|icon\\.png|manifest\\.webmanifest)")) {
          return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        try {
          // For example, `/tuner/style.css` opens `swar-tuner/style.css` as text/css;
          // `manifest.webmanifest` falls through to the manifest type.
          String asset = path.substring("/tuner/".length());
          String mime = asset.endsWith(".js") ? "text/javascript" : asset.endsWith(".css") ? "text/css"
            : asset.endsWith(".png") ? "image/png" : asset.endsWith(".html") ? "text/html" : "application/manifest+json";
          return new WebResourceResponse(mime, "UTF-8", activity.getAssets().open("swar-tuner/" + asset));
        } catch (IOException ignored) {
          return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
      }
      // Returning true cancels every navigation the page starts itself, so it stays on the tuner.
      @Override public boolean shouldOverrideUrlLoading(WebView page, WebResourceRequest request) { return true; }
    });
    view.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Runs on the main thread, where `pending` and `closed` are changed. A trailing slash on
        // the origin is trimmed before the comparison.
        ui.post(() -> {
          if (closed || !ORIGIN.equals(request.getOrigin().toString().replaceAll("/$", ""))
              || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            request.deny();
            return;
          }
          if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Grants only audio capture, even when the request asked for more.
            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            return;
          }
          // Only one request waits for the system dialog at a time.
          if (pending != null) pending.deny();
          pending = request;
          // The activity must pass its result for this request to `permission()`.
          activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 508);
        });
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Clears only the request that is actually waiting, not a newer one.
        ui.post(() -> { if (pending == request) pending = null; });
      }
    });
    view.loadUrl(ORIGIN + "/tuner/index.html");
  }

  WebView view() { return view; }

  void permission(boolean granted) {
    // The request is taken and cleared first, so a second call does nothing; the request is denied
    // if the tuner was closed meanwhile.
    PermissionRequest request = pending;
    pending = null;
    if (request == null) return;
    if (granted && !closed) request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
    else request.deny();
  }

  boolean awaitingPermission() { return pending != null; }

  /**
   * Safe to call more than once. `view()` returns null afterwards.
   */
  void close() {
    if (closed) return;
    closed = true;
    ui.removeCallbacks(refresh);
    if (pending != null) {
      pending.deny();
      pending = null;
    }
    if (view != null) {
      view.loadUrl("about:blank");
      view.removeJavascriptInterface("RiyazTuner");
      view.onPause();
      view.destroy();
      view = null;
    }
  }

  /**
   * Exposed to page scripts as `RiyazTuner`. Each action is posted to the main thread and checks
   * `closed` again there, because calls can arrive after close.
   */
  public final class Bridge {
    @JavascriptInterface public void pitch(int midi) {
      // Values outside 48 to 72 inclusive are dropped silently.
      if (midi < 48 || midi > 72) return;
      ui.post(() -> { if (!closed) host.setPitch(midi); });
    }
    @JavascriptInterface public void toggle() { ui.post(() -> { if (!closed) host.togglePlayback(); }); }
    @JavascriptInterface public String state() { return state; }
    @JavascriptInterface public void usage(double wallMs) {
      // Charges at most 1,000 ms per call, and only while the host is not playing; for example,
      // 2,500 becomes 1,000, and NaN, zero or negative values are ignored.
      if (!Double.isFinite(wallMs) || wallMs <= 0) return;
      ui.post(() -> {
        if (!closed && !host.playing()) host.charge((long) Math.min(1_000, wallMs));
      });
    }
    @JavascriptInterface public void account() {
      // The `closed` check makes sure `expired()` fires once, even if the page calls this
      // repeatedly.
      ui.post(() -> {
        if (closed) return;
        close();
        host.expired();
      });
    }
  }
}
