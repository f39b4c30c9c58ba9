/*
 * Immutable description of an offered update: version name, integer version code, download URL,
 * changelog text and whether the update is mandatory. The update check compares versionCode
 * against the installed version code. When forceUpdate is set, the dialog appears even for an
 * ignored version, and dismissing it without downloading ends the process.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final String versionName;

    /**
     * Compared as a plain int: only a code strictly greater than the installed one counts as an
     * update.
     */
    public final int versionCode;

    public final String downloadUrl;

    public final String changelog;

    public final boolean forceUpdate;

    public UpdateInfo(String versionName, int versionCode, String downloadUrl, String changelog, boolean forceUpdate) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl;
        this.changelog = changelog;
        this.forceUpdate = forceUpdate;
    }

    /**
     * Equal only when all five fields match; strings are compared by content through areEqual.
     */
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo that = (UpdateInfo) object;
        if (!Intrinsics.areEqual(this.versionName, that.versionName)) {
            return false;
        }
        if (this.versionCode != that.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.downloadUrl, that.downloadUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.changelog, that.changelog)) {
            return false;
        }
        if (this.forceUpdate != that.forceUpdate) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // versionName, downloadUrl and changelog are hashed without null checks, so each must be
        // non-null or hashCode throws NullPointerException.
        int n = this.versionName.hashCode();
        int n2 = Integer.hashCode(this.versionCode);
        int n3 = (n * 31 + n2) * 31;
        int n4 = this.downloadUrl.hashCode();
        int n5 = (n3 + n4) * 31;
        int n6 = this.changelog.hashCode();
        int n7 = (n5 + n6) * 31;
        boolean forceUpdate = this.forceUpdate;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so two updates differing only
        // in forceUpdate have hashes that differ by 6.
        int n8 = Boolean.hashCode(forceUpdate);
        return n7 + n8;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("UpdateInfo(versionName=");
        stringBuilder.append(this.versionName);
        String n = ", versionCode=";
        stringBuilder.append(n);
        stringBuilder.append(this.versionCode);
        n = ", downloadUrl=";
        stringBuilder.append(n);
        stringBuilder.append(this.downloadUrl);
        n = ", changelog=";
        stringBuilder.append(n);
        stringBuilder.append(this.changelog);
        n = ", forceUpdate=";
        stringBuilder.append(n);
        stringBuilder.append(this.forceUpdate);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
