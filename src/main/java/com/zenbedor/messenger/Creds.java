/*
 * Keeps the server address, token and user id in an encrypted preferences file that is opened once
 * and cached for all later calls. Every accessor goes through prefs, so only the first call pays
 * for the key lookup and the file open. If opening fails, the file is deleted and recreated empty,
 * which drops any stored session. has reports a session only when both token and server are
 * present.
 */
package com.zenbedor.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

/** Сессия вне WebView: сервер, токен и id пользователя.
 *  Креды в EncryptedSharedPreferences (ключ в Android Keystore), не в обычных prefs. */
public final class Creds {
    private static final String FILE = "vpg_secure";
    private static android.content.SharedPreferences cached;

    /**
     * Synchronized so concurrent first calls do not open the file twice; the application context
     * keeps the cached prefs from holding an Activity.
     */
    private static synchronized SharedPreferences prefs(Context ctx) {
        if (cached != null) return cached;
        Context app = ctx.getApplicationContext();
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            cached = EncryptedSharedPreferences.create(FILE, key, app,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // Хранилище не открылось — удаляем файл и создаём пустое заново.
            Log.w("VPG", "secure prefs reset", e);
            app.deleteSharedPreferences(FILE);
            try {
                String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                // A second failure is rethrown unchecked to whoever asked for a credential.
                cached = EncryptedSharedPreferences.create(FILE, key, app,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception e2) { throw new RuntimeException(e2); }
        }
        return cached;
    }

    public static void save(Context ctx, String server, String token, int userId) {
        // apply writes in the background, but reads through the same cached instance see the new
        // values at once.
        prefs(ctx).edit().putString("server", server)
            .putString("token", token).putInt("userId", userId).apply();
    }
    public static void clear(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }
    public static String server(Context ctx) { return prefs(ctx).getString("server", null); }
    public static String token(Context ctx) { return prefs(ctx).getString("token", null); }
    /**
     * 0 is returned when no id is stored.
     */
    public static int userId(Context ctx) { return prefs(ctx).getInt("userId", 0); }
    public static boolean has(Context ctx) { return token(ctx) != null && server(ctx) != null; }
}
