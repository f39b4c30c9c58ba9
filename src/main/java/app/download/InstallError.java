/*
 * Reasons a FailedInstall can carry; the install code sets CORRUPT_APK and SESSION_FAILED.
 */
package app.download;

public enum InstallError {
    NO_INSTALLER,
    CORRUPT_APK,
    PERMISSION_DENIED,
    SESSION_FAILED,
    OTHER
}
