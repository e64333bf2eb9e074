/*
 * Hosts the Capacitor web app, registers the app's own plugins, and connects window events to call
 * state held by CallPlugin. Launch and new intents are checked for the incoming-call extra, which
 * lets the window appear over the lock screen, and for the ongoing-call extra, which asks
 * CallPlugin to reopen the call screen. During an active call it keeps the WebView running when
 * the activity pauses or stops, may enter picture-in-picture on the home gesture, and reports each
 * picture-in-picture change back to CallPlugin.
 */
package com.zenbedor.messenger;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Кастомные плагины регистрируем до поднятия bridge
        registerPlugin(BgServicePlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(ThemePlugin.class);
        registerPlugin(MediaSavePlugin.class);
        registerPlugin(CallPlugin.class);
        registerPlugin(BiometricPlugin.class);
        registerPlugin(DocFilePlugin.class);
        // The bridge is built inside super.onCreate, so plugins must be registered before it and
        // tuneWebView can run only after it.
        super.onCreate(savedInstanceState);
        tuneWebView();
        // The launch intent is handled here; later intents to the single-top activity arrive
        // through onNewIntent.
        handleCallIntent(getIntent());
    }

    /** Отключаем overscroll-эффект и полосы прокрутки у WebView. */
    private void tuneWebView() {
        try {
            // Returns quietly if the bridge or WebView is absent; any exception is ignored.
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            wv.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        // Rechecked on every new intent, so a non-call intent clears the lock-screen flags that an
        // earlier call intent set.
        handleCallIntent(intent);
        // Тап по уведомлению текущего звонка прилетает extra'ом открытия экрана.
        if (intent != null && intent.getBooleanExtra(CallService.EXTRA_OPEN_CALL, false)
                && CallPlugin.instance != null) {
            CallPlugin.instance.sendOpen();
        }
    }

    // Свернули приложение жестом «домой» во время активного звонка с запрошенным
    // PiP — уходим в Picture-in-Picture (только Android 8–11).
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Both an active call and a picture-in-picture request are needed.
        if (!CallPlugin.active || !CallPlugin.pipWanted) return;
        // На Android 12+ здесь PiP не включаем.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                // 9:16 gives a portrait window.
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16)).build());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // Forwards both entering and leaving picture-in-picture.
        if (CallPlugin.instance != null) CallPlugin.instance.sendPip(isInPip);
    }

    // Во время звонка не даём WebView замереть при уходе в фон.
    @Override
    public void onPause() {
        super.onPause();
        // The same check runs in onStop, so the WebView is kept alive at both stages of leaving
        // the screen.
        if (CallPlugin.active && CallPlugin.instance != null) CallPlugin.instance.keepWebViewAlive();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (CallPlugin.active && CallPlugin.instance != null) CallPlugin.instance.keepWebViewAlive();
    }

    // Интент входящего звонка (extra "vpg_call") показывает окно поверх экрана
    // блокировки и включает экран; при обычном запуске эти флаги снимаются.
    @SuppressWarnings("deprecation")
    private void handleCallIntent(Intent intent) {
        // Only the presence of the string extra matters; its value is not used.
        boolean isCall = intent != null && intent.getStringExtra("vpg_call") != null;
        if (!isCall) {
            // Android 8.1+ has activity methods for these flags; older versions change the window
            // flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(false); setTurnScreenOn(false);
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
