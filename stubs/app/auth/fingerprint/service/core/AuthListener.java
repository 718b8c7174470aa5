/*
 * Stand-in for the fingerprint library (not served by the package registry here; see FingerprintAuth).
 * Receives the outcome of FingerprintAuth.authenticate on the main thread.
 */
package app.auth.fingerprint.service.core;

public interface AuthListener {
    /**
     * @param reason    why the attempt failed
     * @param fatal     true when the sensor stopped listening
     * @param message   the system's message for the user, or null
     * @param errorCode the system's error code for a fatal failure, else 0
     * @param helpCode  the system's help code for a sensor hint, else 0
     */
    void onFailure(FailureReason reason, boolean fatal, CharSequence message, int errorCode, int helpCode);

    /** @param sensor the sensor that accepted the finger (FingerprintAuth.SENSOR_FINGERPRINT) */
    void onSuccess(int sensor);
}
