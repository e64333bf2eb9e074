/*
 * Stand-in for the device's fingerprint sensor: Robolectric has none, and its own prompt never
 * finishes by itself. This shadow of the framework's BiometricPrompt, which the app's androidx
 * BiometricPrompt drives, answers each authenticate at once on the executor it was given: with
 * success, handing back the CryptoObject it was given, or with the error code a test chose.
 */
package com.zenbedor.messenger.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class ShadowBiometricSensor {
    /** 0: the next prompt succeeds; otherwise the BiometricPrompt error code it ends with. Read once. */
    public static int nextError;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        answer(crypto, executor, callback);
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        answer(null, executor, callback);
    }

    private static void answer(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        int error = nextError;
        nextError = 0;
        executor.execute(() -> {
            if (error != 0) callback.onAuthenticationError(error, "error " + error);
            else callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        });
    }
}
