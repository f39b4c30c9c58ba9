/*
 * Two singleton results told apart by identity: NEEDS_PERMISSION when install permission is
 * missing, and PENDING while the confirmation screen is shown.
 */
package app.download;

public final class StatusResult extends InstallResult {
    public static final StatusResult NEEDS_PERMISSION = new StatusResult();
    public static final StatusResult PENDING = new StatusResult();
}
