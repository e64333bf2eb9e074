/*
 * Bridges call state between the web layer and native Android. start and update write the call's
 * name, mute, video and timing into CallService's static fields, then start or refresh that
 * service; stop shuts it down. The static instance and the active flag let native code push events
 * to JS through emit. sendPip and sendOpen also send events, using retained delivery so listeners
 * that subscribe late still get them. The proximity wake lock and the picture-in-picture
 * parameters follow active and pipWanted.
 */
package com.zenbedor.messenger;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Rational;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Плагин звонка:
 *
 *  • start  {name,video}  — стартует фоновую службу звонка
 *  • update {name,muted,video,startTs} — обновляет данные службы
 *  • stop   {}            — гасит службу
 *  • setPip {enabled}     — авто-вход в PiP
 *  • setProximity {on}    — wake-lock датчика приближения: при поднесении к уху гасит экран
 *
 * В JS шлёт события "action" ({action}) и "pip" ({active}).
 */
@CapacitorPlugin(name = "Call")
public class CallPlugin extends Plugin {

    /**
     * Set in load and read by the static emit without locking.
     */
    static CallPlugin instance;
    /**
     * volatile because it is read from other threads; emit drops events while it is false.
     */
    static volatile boolean active = false;     // идёт ли звонок
    static volatile boolean pipWanted = false;  // нужен ли авто-вход в PiP

    /**
     * Created lazily and then reused; it stays null if the device has no proximity wake-lock
     * support.
     */
    private PowerManager.WakeLock proximity;

    @Override
    public void load() { instance = this; }

    @Override
    protected void handleOnDestroy() {
        // Releases the wake lock so it does not outlive the plugin.
        setProximityInternal(false);
        super.handleOnDestroy();
    }

    /** Передаёт действие в JS, если звонок активен. */
    static boolean emit(String action) {
        // Read once into a local for both the null check and the notify call; returning false
        // tells the caller the event was not sent.
        CallPlugin p = instance;
        if (p == null || !active) return false;
        JSObject o = new JSObject(); o.put("action", action);
        p.notifyListeners("action", o, true);  // retain — событие дождётся подписки JS
        return true;
    }

    @PluginMethod
    public void start(PluginCall call) {
        active = true;  // ставим до запуска службы
        // The service reads these statics, so they are reset before startOrUpdate; connected and
        // startTs stay cleared until update supplies a positive startTs.
        CallService.name = call.getString("name", "");
        CallService.video = Boolean.TRUE.equals(call.getBoolean("video", false));
        CallService.muted = false; CallService.connected = false; CallService.startTs = 0;
        // На время звонка держим WebView активным, чтобы интерфейс не замирал в фоне.
        keepWebViewAlive();
        try { CallService.startOrUpdate(getContext()); }
        catch (Exception e) { call.reject(e.getMessage()); return; }
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Updates after stop are accepted and ignored, so late JS calls cannot restart the
        // service.
        if (!active) { call.resolve(); return; }
        if (call.hasOption("name")) CallService.name = call.getString("name", CallService.name);
        if (call.hasOption("muted")) CallService.muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        if (call.hasOption("video")) CallService.video = Boolean.TRUE.equals(call.getBoolean("video", false));
        // A positive startTs marks the call as connected; a missing or non-positive value leaves
        // the timer state unchanged.
        if (call.hasOption("startTs")) { Long t = call.getLong("startTs"); if (t != null && t > 0) { CallService.startTs = t; CallService.connected = true; } }
        // Service failures here are ignored, and the call resolves regardless.
        try { CallService.startOrUpdate(getContext()); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Flags are cleared first so that emit stops forwarding and updatePipParams turns
        // auto-enter off.
        active = false; pipWanted = false;
        getContext().stopService(new Intent(getContext(), CallService.class));
        setProximityInternal(false);
        updatePipParams();
        call.resolve();
    }

    @PluginMethod
    public void setPip(PluginCall call) {
        // Only records the wish; auto-enter also needs active, and updatePipParams applies both.
        pipWanted = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        updatePipParams();
        call.resolve();
    }

    @PluginMethod
    public void setProximity(PluginCall call) {
        setProximityInternal(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    private void setProximityInternal(boolean on) {
        try {
            if (on) {
                if (proximity == null) {
                    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                    // Returns silently when the level is unsupported, leaving proximity null.
                    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                    proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vpg:proximity");
                }
                // Because the lock is not reference-counted, one release undoes any acquire, and
                // the timeout releases it if stop never comes.
                if (!proximity.isHeld()) { proximity.setReferenceCounted(false); proximity.acquire(4 * 60 * 60 * 1000L); } // не дольше 4 ч
            } else if (proximity != null && proximity.isHeld()) {
                proximity.release();
            }
        } catch (Exception ignored) {}
    }

    private void updatePipParams() {
        // PictureInPictureParams requires API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            try {
                PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Auto-enter and seamless resize exist only from API 31; for example, active
                    // true with pipWanted false gives false. Older releases only get the 9:16
                    // aspect ratio.
                    b.setAutoEnterEnabled(active && pipWanted).setSeamlessResizeEnabled(true);
                }
                getActivity().setPictureInPictureParams(b.build());
            } catch (Exception ignored) {}
        });
    }

    /** Фиксируем высокий приоритет рендера WebView и не даём ему остановить
     *  обработку и таймеры, пока идёт звонок. */
    void keepWebViewAlive() {
        // Skipped while the bridge is not ready.
        if (getBridge() == null) return;
        getActivity().runOnUiThread(() -> {
            WebView wv = getBridge().getWebView();
            if (wv == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            // resumeTimers acts on every WebView in the process, not only this one.
            wv.onResume();
            wv.resumeTimers();
        });
    }

    /**
     * Unlike emit, this does not check active.
     */
    void sendPip(boolean active) {
        JSObject o = new JSObject(); o.put("active", active);
        notifyListeners("pip", o, true);  // retain — событие может случиться до веб-подписки
    }

    /**
     * Uses the same action channel as emit but without the active check.
     */
    void sendOpen() {
        JSObject o = new JSObject(); o.put("action", "open");
        notifyListeners("action", o, true);
    }
}
