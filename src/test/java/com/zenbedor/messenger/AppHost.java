package com.zenbedor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.zenbedor.messenger.stubs.AndroidKeyStoreProvider;
import com.zenbedor.messenger.stubs.MediaStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, as the device and the web layer would do it: installs
 * the stand-ins for the device's keystore and MediaStore, launches MainActivity, posts the web
 * layer's JSON messages to the "androidBridge" interface, runs the loopers and the services the
 * app starts or stops, and collects each answer and event that comes back as
 * window.Capacitor.fromNative(...).
 */
final class AppHost {
    static final String NATIVE = "window.Capacitor.fromNative(";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final List<JSONObject> out = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final MessageHandler bridge;
    private String lastJs;
    private int nextId, startId;

    AppHost() { this(new Intent(Intent.ACTION_MAIN)); }

    AppHost(Intent launch) {
        // The app's statics outlive a test in Robolectric's sandbox; a device starts a new process.
        ReflectionHelpers.setStaticField(Creds.class, "cached", null);
        CallPlugin.active = false; CallPlugin.pipWanted = false;
        CallService.running = false;
        BgServicePlugin.appVisible = false; BgServicePlugin.activeChat = 0;
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        idle();
    }

    /** Posts one message as Capacitor's JavaScript does and returns its callback id. */
    String post(String pluginId, String method, JSONObject options) throws Exception {
        String id = "cb-" + (++nextId);
        postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", method).put("options", options == null ? new JSONObject() : options).toString());
        return id;
    }

    /** Hands one message, as Capacitor's JavaScript posts it, to the bridge. */
    void postMessage(String json) { bridge.postMessage(json); }

    /** A plugin call: waits up to 10 s for its answer ({success, data} or {success:false, error}). */
    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String id = post(pluginId, method, options);
        JSONObject[] answer = new JSONObject[1];
        until(pluginId + "." + method, () -> {
            for (JSONObject o : out) if (id.equals(o.optString("callbackId")) && !o.optBoolean("save")) answer[0] = o;
            return answer[0] != null;
        });
        return answer[0];
    }

    /** Idles until the condition holds, for work that arrives from other threads; 10 s at most. */
    void until(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Subscribes to a plugin event; events(id) then lists what arrived for it. */
    String listen(String pluginId, String event) throws Exception {
        String id = post(pluginId, "addListener", new JSONObject().put("eventName", event));
        idle();
        return id;
    }

    List<JSONObject> events(String listenerId) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : out) if (listenerId.equals(o.optString("callbackId"))) r.add(o.optJSONObject("data"));
        return r;
    }

    /** Runs the plugin threads, the main looper task by task and the services, until all are quiet. */
    void idle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (!main.isIdle()) { main.runOneTask(); collect(); busy = true; }
            busy |= runServices();
        }
    }

    /** Keeps idling for about the given time, for work that arrives from other threads. */
    void idleFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
    }

    private void collect() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Each evaluation is a new string, so identity tells a new script from the one seen last.
        if (js == lastJs || js == null || !js.startsWith(NATIVE)) return;
        lastJs = js;
        try { out.add(new JSONObject(js.substring(NATIVE.length(), js.length() - 1))); }
        catch (Exception e) { throw new AssertionError(js, e); }
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean busy = false;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            Class<? extends Service> cls = (Class<? extends Service>) classOf(i);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) services.put(cls, c = Robolectric.buildService(cls, i).create());
            c.withIntent(i).startCommand(0, ++startId);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(i.getComponent() == null ? null : classOf(i));
            if (c != null) { c.destroy(); busy = true; }
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) { services.remove(cls).destroy(); busy = true; }
        }
        return busy;
    }

    private static Class<?> classOf(Intent i) {
        try { return Class.forName(i.getComponent().getClassName()); }
        catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** The notifications on screen, by id. */
    Map<Integer, StatusBarNotification> notifications() {
        Map<Integer, StatusBarNotification> r = new HashMap<>();
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications())
            r.put(n.getId(), n);
        return r;
    }

    /** Ends the run as the system would: services first, then the activity. */
    void close() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        controller.pause().stop().destroy();
        idle();
    }
}
