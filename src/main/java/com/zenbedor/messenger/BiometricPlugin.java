/*
 * Exposes fingerprint unlock to the JavaScript side as a Capacitor plugin, keeping its state in a
 * private preferences file. enable first wipes any previous key and preferences. On strong
 * biometrics it then creates an auth-bound AES-GCM Keystore key and runs the prompt with an
 * encrypting cipher. After the scan it stores the encrypted random token, its IV and the token's
 * SHA-256. authenticate rebuilds a decrypting cipher from the stored IV, decrypts the token after
 * a successful scan and compares its hash; without a stored ciphertext the prompt's success alone
 * resolves ok.
 */
package com.zenbedor.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Вход по отпечатку. Нативно: SharedPreferences('vpg_bio').
 *
 * status()         → { available, hardware, enrolled, strong, enabled, keyBound }
 * enable{}         → включает; при стронг-биометрике привязка через CryptoObject
 * authenticate{title, negative} → { ok }; иначе reject с кодом
 *                    disabled | unavailable | invalidated | cancel | lockout | error
 * disable{}        → чистит ключ и prefs
 *
 * Привязанный к биометрии ключ AES-GCM в Android Keystore: setUserAuthenticationRequired(true)
 * + setInvalidatedByBiometricEnrollment(true). При enroll/unenroll cipher.init()
 * бросает KeyPermanentlyInvalidatedException → удаляем ключ и шлём invalidated.
 * Если ключ создать не удалось или доступна только слабая биометрия — работаем
 * без привязки ключа: нативно проверяется только успех запроса.
 */
@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    /**
     * Name of the preferences file holding enabled, ct, iv and tok; clearAll wipes every entry in
     * it.
     */
    private static final String PREFS  = "vpg_bio";
    /**
     * A single alias means there is at most one unlock key, and enable deletes it before creating
     * a new one.
     */
    private static final String KEY_ALIAS = "vpg_bio_unlock";
    private static final int STRONG    = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    /**
     * Mask accepting either biometric class; the prompt uses it whenever it is not restricted to
     * strong only.
     */
    private static final int WEAK      = BiometricManager.Authenticators.BIOMETRIC_STRONG
                                       | BiometricManager.Authenticators.BIOMETRIC_WEAK;

    /**
     * Opened on each use; MODE_PRIVATE keeps the file readable by this app only.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Возвращаем 15 (STRONG), 255 (STRONG+WEAK) или 0
    private int level() {
        // Strong is checked first, so a device that supports both classes gets STRONG and
        // therefore the key-bound path in enable; 0 means neither class can authenticate right
        // now, which enable and authenticate turn into an unavailable rejection.
        BiometricManager bm = BiometricManager.from(getContext());
        if (bm.canAuthenticate(STRONG) == BiometricManager.BIOMETRIC_SUCCESS) return STRONG;
        if (bm.canAuthenticate(WEAK)   == BiometricManager.BIOMETRIC_SUCCESS) return WEAK;
        return 0;
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Reports capability and stored state without showing any prompt.
        BiometricManager bm = BiometricManager.from(getContext());
        int s = bm.canAuthenticate(STRONG);
        int w = bm.canAuthenticate(WEAK);
        JSObject r = new JSObject();
        boolean enrolled = s == BiometricManager.BIOMETRIC_SUCCESS || w == BiometricManager.BIOMETRIC_SUCCESS;
        r.put("available", enrolled);
        // hardware stays true when a sensor exists but nothing is enrolled or it is temporarily
        // unavailable; for example, NONE_ENROLLED from the strong check gives hardware true but
        // available false.
        boolean hardware = enrolled
            || s == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
            || w == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
            || s == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        r.put("hardware", hardware);
        r.put("enrolled", enrolled);
        r.put("strong",   s == BiometricManager.BIOMETRIC_SUCCESS);
        r.put("enabled",  prefs().getBoolean("enabled", false));
        // keyBound reflects only whether a ciphertext is stored; the Keystore itself is not
        // queried here.
        r.put("keyBound", prefs().getString("ct", null) != null);
        call.resolve(r);
    }

    // ---------- keystore ----------

    private SecretKey getOrCreateKey(boolean create) throws Exception {
        // Returns an existing key under the alias whatever create is. With create false, a missing
        // key yields null, which authenticate treats as invalidation.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before any lookup; null means no load parameters.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) return (SecretKey) ks.getKey(KEY_ALIAS, null);
        if (!create) return null;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the AES/GCM/NoPadding ciphers built in enable and
        // authenticate, and the key can only be used after the user authenticates.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true);
        // From API 24, enrolling or removing a fingerprint permanently invalidates the key, which
        // then surfaces as KeyPermanentlyInvalidatedException from cipher.init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            b.setInvalidatedByBiometricEnrollment(true);
        // From API 30, a timeout of 0 requires authentication for every single use by strong
        // biometrics only, so each cipher must pass through a CryptoObject prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        kg.init(b.build());
        return kg.generateKey();
    }

    /**
     * Failures, including an absent alias, are swallowed so that cleanup never throws.
     */
    private void deleteKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignore) {}
    }

    /**
     * Removes the key and the stored material together; prefs left without the key would only lead
     * authenticate to reject with invalidated.
     */
    private void clearAll() {
        deleteKey();
        prefs().edit().clear().apply();
    }

    // ---------- disable ----------

    @PluginMethod
    public void disable(PluginCall call) { clearAll(); call.resolve(); }

    // ---------- enable ----------

    @PluginMethod
    public void enable(PluginCall call) {
        // Any previous state is cleared before prompting, so a cancelled enable leaves the feature
        // off instead of keeping an old setup.
        int lv = level();
        if (lv == 0) { call.reject("На телефоне не добавлены отпечатки пальцев", "unavailable"); return; }
        clearAll();

        // Strong → CryptoObject-привязанный ключ; Weak → без привязки ключа
        Cipher cipher = null;
        // Only the strong level gets a bound cipher. If creating the key or initialising the
        // cipher fails, keyBound ends up false and the prompt runs without a CryptoObject.
        if (lv == STRONG) {
            try {
                SecretKey key = getOrCreateKey(true);
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key); // бросит, если ключ непригоден
            } catch (Exception e) {
                cipher = null; deleteKey(); // режим без привязки ключа
            }
        }
        // Copied into a final local so that the success lambda can capture it.
        final Cipher c = cipher;

        // The lambda runs only after a successful scan; cancels and errors are rejected inside
        // prompt.
        prompt(call, c, lv, "Включить вход по отпечатку", "Отмена", res -> {
            try {
                SharedPreferences.Editor ed = prefs().edit();
                if (c != null) {
                    // Prefers the cipher returned with the authenticated CryptoObject, which is
                    // the one the scan unlocked.
                    Cipher done = res.getCryptoObject() != null ? res.getCryptoObject().getCipher() : c;
                    // A fresh 32-byte random token is encrypted. GCM chose the IV during init, and
                    // getIV reads it back. Only the token's SHA-256 is kept for the later
                    // comparison.
                    byte[] token = new byte[32];
                    new SecureRandom().nextBytes(token);
                    ed.putString("ct", Base64.encodeToString(done.doFinal(token), Base64.NO_WRAP));
                    ed.putString("iv", Base64.encodeToString(done.getIV(), Base64.NO_WRAP));
                    ed.putString("tok", Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(token), Base64.NO_WRAP));
                }
                // enabled goes into the same editor commit as the key material, so all of them are
                // written together.
                ed.putBoolean("enabled", true).apply();
                JSObject r = new JSObject(); r.put("ok", true); r.put("keyBound", c != null);
                call.resolve(r);
            } catch (Exception e) {
                // Any encryption or storage failure rolls everything back, so no half-written
                // state remains.
                clearAll(); call.reject("Не удалось сохранить ключ: " + e.getMessage(), "error");
            }
        });
    }

    // ---------- authenticate ----------

    @PluginMethod
    public void authenticate(PluginCall call) {
        // The stored flag is checked first, then whether biometrics can currently authenticate.
        if (!prefs().getBoolean("enabled", false)) { call.reject("Вход по отпечатку выключен", "disabled"); return; }
        int lv = level();
        if (lv == 0) { call.reject("Отпечатки недоступны", "unavailable"); return; }

        String ct = prefs().getString("ct", null);
        String iv = prefs().getString("iv", null);
        Cipher cipher = null;
        // Without both ct and iv, the feature was enabled in prompt-only mode and no cipher is
        // prepared.
        if (ct != null && iv != null) {
            try {
                SecretKey key = getOrCreateKey(false);
                // A vanished key is treated like invalidation, so both cases share the same
                // cleanup and reject code.
                if (key == null) throw new KeyPermanentlyInvalidatedException();
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Uses a 128-bit tag, and the IV must be the one saved at encryption time,
                // otherwise doFinal fails the tag check.
                cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            } catch (KeyPermanentlyInvalidatedException e) {
                // Invalidation turns the feature off entirely, so the user has to run enable
                // again.
                clearAll(); call.reject("Отпечатки на телефоне изменились — вход по отпечатку выключен", "invalidated"); return;
            } catch (Exception e) {
                clearAll(); call.reject("Ключ отпечатка недоступен — вход по отпечатку выключен", "invalidated"); return;
            }
        }
        final Cipher c = cipher;
        // title and negative come from the JS call and fall back to these defaults.
        String title  = call.getString("title", "Element");
        String neg    = call.getString("negative", "Использовать PIN");
        // A bound cipher forces the strong-only prompt, because the key accepts only strong
        // biometrics.
        int     level = c != null ? STRONG : lv;
        prompt(call, c, level, title, neg, res -> {
            try {
                if (c != null) {
                    // Here the cipher must come back from the result; unlike enable, there is no
                    // fallback to the local c.
                    Cipher done = res.getCryptoObject() != null ? res.getCryptoObject().getCipher() : null;
                    if (done == null) { call.reject("Нет подтверждения ключом", "error"); return; }
                    // On a GCM tag mismatch doFinal throws and ends in the generic error below;
                    // otherwise the decrypted token's hash is compared with tok.
                    byte[] token = done.doFinal(Base64.decode(ct, Base64.NO_WRAP));
                    byte[] h = MessageDigest.getInstance("SHA-256").digest(token);
                    byte[] exp = Base64.decode(prefs().getString("tok", ""), Base64.NO_WRAP);
                    if (!Arrays.equals(h, exp)) { call.reject("Ключ не совпал", "error"); return; }
                }
                JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
            } catch (Exception e) { call.reject("Не удалось подтвердить отпечаток", "error"); }
        });
    }

    // ---------- show prompt ----------

    private interface OnOk { void run(BiometricPrompt.AuthenticationResult res); }

    /**
     * Rejects the call itself when the prompt ends in an error or cannot be shown; only success is
     * handed to onOk, which must then resolve or reject the call.
     */
    private void prompt(PluginCall call, Cipher cipher, int lv, String title, String negative, OnOk onOk) {
        // BiometricPrompt has to be built and shown on the main thread.
        getActivity().runOnUiThread(() -> {
            try {
                FragmentActivity act = getActivity();
                // Callbacks arrive on the main executor, so onOk also runs on the UI thread.
                BiometricPrompt bp = new BiometricPrompt(act, ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
                            onOk.run(res);
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            String c = "error";
                            // Maps platform error codes to the plugin's reject codes. For example,
                            // ERROR_NEGATIVE_BUTTON, a tap on the negative text, becomes cancel,
                            // and any unlisted code stays error.
                            if (code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) c = "cancel";
                            else if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) c = "lockout";
                            else if (code == BiometricPrompt.ERROR_HW_NOT_PRESENT || code == BiometricPrompt.ERROR_HW_UNAVAILABLE || code == BiometricPrompt.ERROR_NO_BIOMETRICS) c = "unavailable";
                            call.reject(msg.toString(), c);
                        }
                    });
                // Confirmation is off so a passive scan completes at once, and the builder
                // requires the negative text because device credential is not among the allowed
                // authenticators.
                BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title).setSubtitle("Приложите палец к сканеру")
                    .setNegativeButtonText(negative).setConfirmationRequired(false)
                    .setAllowedAuthenticators(lv == STRONG ? STRONG : WEAK)
                    .build();
                // With a cipher, authentication is crypto-bound, and the result's CryptoObject
                // then carries the unlocked cipher.
                if (cipher != null)
                    bp.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
                else
                    bp.authenticate(info);
            } catch (Exception e) {
                call.reject("Не удалось показать запрос отпечатка: " + e.getMessage(), "error");
            }
        });
    }
}
