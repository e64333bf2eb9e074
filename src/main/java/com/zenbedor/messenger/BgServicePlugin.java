package com.zenbedor.messenger;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Связь веб-слоя с фоновой службой VpgService:
 *
 *  • setSession {server,token,userId} — сохраняет сессию (Creds) и запускает службу
 *  • logout {}                        — стирает сессию и гасит службу
 *  • setActiveChat {chat}             — открытый чат: id пользователя, SUPPORT_KEY + id для
 *                                       поддержки, -gid для беседы, ACTIVE_SYSTEM, 0 — нет
 *  • setSoundPrefs {sound,vibrate,muted:[ключи EXTRA_CHAT]} — настройки для SoundPrefs
 *
 * В JS шлёт событие "notificationTap" ({chat,name} или {call,action}) по тапу на уведомление.
 */
@CapacitorPlugin(name = "BgService")
public class BgServicePlugin extends Plugin {

    /** Read by VpgService from socket threads: which notifications the open app shows itself. */
    static volatile boolean appVisible = false;
    static volatile int activeChat = 0;

    @PluginMethod
    public void setSession(PluginCall call) {
        Creds.save(getContext(), call.getString("server"), call.getString("token"), call.getInt("userId", 0));
        VpgService.start(getContext());
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        Creds.clear(getContext());
        VpgService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setActiveChat(PluginCall call) {
        int chat = call.getInt("chat", 0);
        activeChat = chat;
        // Открытый чат гасит своё уведомление: личные и поддержка — по ключу, беседы и системный — отдельно.
        if (chat > 0) VpgService.cancelChatNotification(getContext(), chat);
        else if (chat < 0) VpgService.cancelOtherNotification(getContext(), chat);
        call.resolve();
    }

    @PluginMethod
    public void setSoundPrefs(PluginCall call) {
        Set<String> muted = new HashSet<>();
        JSArray keys = call.getArray("muted", new JSArray());
        for (int i = 0; i < keys.length(); i++) muted.add(keys.optString(i));
        SoundPrefs.save(getContext(), Boolean.TRUE.equals(call.getBoolean("sound", true)),
            Boolean.TRUE.equals(call.getBoolean("vibrate", true)), muted);
        call.resolve();
    }

    @Override
    protected void handleOnResume() { appVisible = true; }

    @Override
    protected void handleOnPause() { appVisible = false; }

    /** BridgeActivity hands the launch intent here too, so a tap that started the app is not lost. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (intent == null) return;
        String chat = intent.getStringExtra(VpgService.EXTRA_CHAT), callId = intent.getStringExtra(VpgService.EXTRA_CALL);
        if (chat == null && callId == null) return;
        JSObject o = new JSObject();
        o.put("chat", chat);
        o.put("name", intent.getStringExtra(VpgService.EXTRA_NAME));
        o.put("call", callId);
        o.put("action", intent.getStringExtra(VpgService.EXTRA_ACTION));
        notifyListeners("notificationTap", o, true);  // retain — тап мог запустить приложение до подписки JS
    }
}
