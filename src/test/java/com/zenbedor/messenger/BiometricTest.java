/*
 * Checks the Biometric plugin through AppHost. Before each call, the test sets whether the stubbed
 * sensor can authenticate and, optionally, which error the next prompt should end with. The tests
 * cover the full enable, authenticate and disable cycle, and they check how each rejection maps to
 * the error code the web layer receives.
 */
package com.zenbedor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.zenbedor.messenger.stubs.ShadowBiometricSensor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.security.KeyStore;

/** The Biometric plugin on the stand-in sensor and keystore. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    /**
     * This builds a fresh host, then sets whether the sensor reports that it can authenticate.
     */
    private AppHost host(boolean sensor) {
        AppHost host = new AppHost();
        sensor(host, sensor);
        return host;
    }

    private static void sensor(AppHost host, boolean enrolled) {
        ShadowBiometricManager bm = Shadow.extract(host.app.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(enrolled);
    }

    private JSONObject call(AppHost host, String method) throws Exception { return host.call("Biometric", method, null); }
    /**
     * Rejections arrive as {success:false, error}, and the test compares only the error's code.
     */
    private String code(JSONObject answer) throws Exception { return answer.getJSONObject("error").optString("code"); }
    /**
     * This loads the keystore that the host installed for the test, so the test can look at the
     * plugin's key directly.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    @Test
    public void enableBindsAKeyThatAuthenticateUnlocksAndDisableRemoves() throws Exception {
        AppHost host = host(true);
        // With the sensor on, status reports strong hardware as available, but the feature starts
        // disabled.
        JSONObject s = call(host, "status").getJSONObject("data");
        assertTrue(s.getBoolean("available") && s.getBoolean("strong") && s.getBoolean("hardware"));
        assertFalse(s.getBoolean("enabled"));
        JSONObject on = call(host, "enable").getJSONObject("data");
        assertTrue(on.getBoolean("ok") && on.getBoolean("keyBound"));
        s = call(host, "status").getJSONObject("data");
        assertTrue(s.getBoolean("enabled") && s.getBoolean("keyBound"));
        assertTrue(call(host, "authenticate").getJSONObject("data").getBoolean("ok"));
        call(host, "disable");
        s = call(host, "status").getJSONObject("data");
        assertFalse(s.getBoolean("enabled") || s.getBoolean("keyBound"));
        // Disable must also delete the key under the "vpg_bio_unlock" alias.
        assertFalse(keyStore().containsAlias("vpg_bio_unlock"));
        host.close();
    }

    @Test
    public void rejectCodesFollowTheStateAndThePrompt() throws Exception {
        AppHost host = host(false);
        // With no sensor, enabling is rejected as unavailable.
        assertEquals("unavailable", code(call(host, "enable")));
        // Authenticating before the feature is enabled is rejected as disabled.
        assertEquals("disabled", code(call(host, "authenticate")));
        sensor(host, true);
        // Set before a call, nextError makes that call's prompt end with the given error. A user
        // cancel is expected to give the "cancel" code.
        ShadowBiometricSensor.nextError = BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
        assertEquals("cancel", code(call(host, "enable")));
        assertFalse("a cancelled enable leaves it off", call(host, "status").getJSONObject("data").getBoolean("enabled"));
        // This enable is made without an error set, so the feature is on for the authenticate
        // checks that follow.
        call(host, "enable");
        ShadowBiometricSensor.nextError = BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT;
        assertEquals("lockout", code(call(host, "authenticate")));
        ShadowBiometricSensor.nextError = BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        // A hardware error gives the same "unavailable" code as having no sensor.
        assertEquals("unavailable", code(call(host, "authenticate")));
        // The key vanished, as after new fingerprints were enrolled: the feature turns off.
        keyStore().deleteEntry("vpg_bio_unlock");
        // The missing key gives "invalidated", and status then reports the feature as off.
        assertEquals("invalidated", code(call(host, "authenticate")));
        assertFalse(call(host, "status").getJSONObject("data").getBoolean("enabled"));
        host.close();
    }
}
