/*
 * A singleton result, posted when no session outcome will follow.
 */
package app.download;

public final class IdleResult extends InstallResult {
    public static final IdleResult INSTANCE = new IdleResult();
}
