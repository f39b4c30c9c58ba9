/*
 * CreationExtras whose constructor rejects a null source, then puts all of that source map's
 * entries into its own map.
 */
package app.extras;

import app.creation.CreationExtras;

import app.internal.Intrinsics;

import java.util.LinkedHashMap;

public final class CopiedCreationExtras extends CreationExtras {
    public CopiedCreationExtras(CreationExtras creationExtras) {
        Intrinsics.checkNotNullParameter(creationExtras, "initialExtras");
        ((LinkedHashMap) this.map).putAll((LinkedHashMap) creationExtras.map);
    }
}
