/*
 * Stand-in for the fingerprint library the app was built with (not served by the package registry
 * here). Only the members the app calls, handing the work on to Android's FingerprintManager.
 * initialize(Context) must run once (Application.onCreate); until then no hardware is reported.
 */
package app.auth.fingerprint.service.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public final class FingerprintAuth {
    public static final int SENSOR_FINGERPRINT = 1;

    private static Context context;
    private static CancellationSignal cancellation;

    private FingerprintAuth() {
    }

    public static void initialize(Context context) {
        FingerprintAuth.context = context.getApplicationContext();
    }

    private static FingerprintManager getManager() {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;
        return context.getSystemService(FingerprintManager.class);
    }

    public static boolean isHardwareAvailable() {
        FingerprintManager manager = getManager();
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            // The fingerprint permission is missing: the sensor cannot be used.
            return false;
        }
    }

    public static boolean hasRegisteredFingerprints() {
        FingerprintManager manager = getManager();
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Listens for a finger until it is recognised, the sensor stops, or cancelAuthentication. */
    public static void authenticate(final AuthListener listener) {
        cancelAuthentication();
        FingerprintManager manager = getManager();
        if (manager == null) {
            listener.onFailure(FailureReason.NO_HARDWARE, true, null, 0, 0);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellation = signal;
        try {
            manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence message) {
                    if (cancellation == signal) cancellation = null;
                    listener.onFailure(FailureReason.ERROR, true, message, errorCode, 0);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence message) {
                    listener.onFailure(FailureReason.SENSOR_HELP, false, message, 0, helpCode);
                }

                @Override
                public void onAuthenticationFailed() {
                    listener.onFailure(FailureReason.NOT_RECOGNIZED, false, null, 0, 0);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    if (cancellation == signal) cancellation = null;
                    listener.onSuccess(SENSOR_FINGERPRINT);
                }
            }, null);
        } catch (SecurityException e) {
            cancellation = null;
            listener.onFailure(FailureReason.NO_HARDWARE, true, null, 0, 0);
        }
    }

    public static void cancelAuthentication() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }
}
