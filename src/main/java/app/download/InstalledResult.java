package app.download;

import kotlin.jvm.internal.Intrinsics;

/**
 * Success outcome of a PackageInstaller session; packageName may be null.
 */
public final class InstalledResult extends InstallResult {
    public final String packageName;

    public InstalledResult(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof InstalledResult)) {
            return false;
        } else {
            return Intrinsics.areEqual(this.packageName, ((InstalledResult) other).packageName);
        }
    }

    @Override
    public int hashCode() {
        String packageName = this.packageName;
        return packageName == null ? 0 : packageName.hashCode();
    }

    @Override
    public String toString() {
        return "Installed(packageName=" + this.packageName + ')';
    }
}
