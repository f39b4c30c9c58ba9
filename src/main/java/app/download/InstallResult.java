package app.download;

/**
 * Outcome of one APK install attempt: IdleResult, StatusResult, InstalledResult or FailedInstall.
 */
public abstract class InstallResult {
}
