/*
 * Stand-in for the fingerprint library (not served by the package registry here; see FingerprintAuth).
 * Why an authentication attempt reported a failure.
 */
package app.auth.fingerprint.service.core;

public enum FailureReason {
    /** No fingerprint service is available on this device or Android version. */
    NO_HARDWARE,
    /** A finger was read but not recognised; listening goes on. */
    NOT_RECOGNIZED,
    /** The sensor asked for another try (partial or dirty read); listening goes on. */
    SENSOR_HELP,
    /** The sensor stopped: lockout, timeout, cancel or hardware error. */
    ERROR
}
