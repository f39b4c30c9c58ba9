/*
 * Immutable value holding a project's display name, link and optional description, with equality,
 * hashing and text form over all three fields. Two instances holding the same three strings are
 * equal and hash the same, so they behave as one key in maps and sets.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class StudioProject {
    public final String name;

    public final String url;

    /**
     * May be null: equals compares it with areEqual, which treats two nulls as equal, and hashCode
     * maps null to 0.
     */
    public final String desc;

    public StudioProject(String name, String url, String desc) {
        this.name = name;
        this.url = url;
        this.desc = desc;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof StudioProject)) {
            return false;
        }
        StudioProject that = (StudioProject) object;
        if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, that.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.desc, that.desc)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // name and url are hashed without a null check, so both must be non-null or hashCode
        // throws NullPointerException.
        int n = this.name.hashCode();
        int n2 = this.url.hashCode();
        // Example: name hash 3, url hash 5 and a null desc give (3*31+5)*31+0 = 3038.
        int n3 = (n * 31 + n2) * 31;
        String desc = this.desc;
        int n4 = (n3 + (desc == null ? 0 : desc.hashCode()));
        return n4;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("StudioProject(name=");
        stringBuilder.append(this.name);
        stringBuilder.append(", url=");
        stringBuilder.append(this.url);
        stringBuilder.append(", desc=");
        return app.text.TextJoiner.join(stringBuilder, this.desc, ")");
    }
}
