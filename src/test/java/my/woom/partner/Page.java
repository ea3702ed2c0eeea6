/*
 * Starts the real MainActivity and talks to its Capacitor bridge the way page script would. post
 * injects a plugin call through the androidBridge JavaScript interface. reply waits until the last
 * script the bridge evaluated names that callback id, then parses the JSON between its first "("
 * and last ")". call chains the two.
 */
package my.woom.partner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device's part (a WebView package) and the page's part (its bridge calls) around the real app. */
final class Page {
    final ActivityController<MainActivity> app;
    final WebView webView;
    /**
     * Backs the callback ids and belongs to each Page, so every new page starts its ids at 1.
     */
    private int callbacks;

    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // Set before the activity is built, so it is already in place when the bridge starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        webView = app.get().getBridge().getWebView();
    }

    /** Sends the message that the page's JS sends for a plugin call, and returns its callback id. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
            + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The reply that the bridge hands back to the page for that call. */
    JSONObject reply(String id) throws Exception {
        String[] js = new String[1];
        // Only the last evaluated script is checked, so a later reply for another id hides this
        // one; read each reply before posting a call that could answer sooner.
        waitFor(() -> (js[0] = shadowOf(webView).getLastEvaluatedJavascript()) != null
            && js[0].contains("\"callbackId\":\"" + id + "\""));
        return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /**
     * Runs the clock in steps of 100 ms until the condition holds, giving the app's own threads real
     * time between steps.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 steps allow up to 50 s of main-looper time and at least 5 s of real sleep before the
        // final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
