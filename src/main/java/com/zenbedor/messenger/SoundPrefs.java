package com.zenbedor.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/** Настройки «Звук и вибрация» для нативных уведомлений: пишет BgServicePlugin, читает VpgService.
 *  Заглушённые чаты хранятся ключами EXTRA_CHAT: "17", "s17" (поддержка), "g42", "sys". */
public final class SoundPrefs {
    private static final String FILE = "vpg_sound";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static void save(Context ctx, boolean sound, boolean vibrate, Set<String> muted) {
        prefs(ctx).edit().putBoolean("sound", sound).putBoolean("vibrate", vibrate)
            .putStringSet("muted", muted).apply();
    }
    /** Both are on until the web layer stores its settings. */
    public static boolean sound(Context ctx) { return prefs(ctx).getBoolean("sound", true); }
    public static boolean vibrate(Context ctx) { return prefs(ctx).getBoolean("vibrate", true); }
    public static boolean isMuted(Context ctx, String key) {
        return prefs(ctx).getStringSet("muted", Collections.emptySet()).contains(key);
    }
    /** Ключ личного чата (id) или чата поддержки (SUPPORT_KEY + id), как в VpgService. */
    public static boolean isMuted(Context ctx, int key) {
        return isMuted(ctx, key >= VpgService.SUPPORT_KEY ? "s" + (key - VpgService.SUPPORT_KEY) : String.valueOf(key));
    }
}
