/*
 * CreationExtras subclass with nothing added, shared as the single EMPTY instance.
 */
package app.extras;

import app.creation.CreationExtras;

public final class EmptyCreationExtras extends CreationExtras {
    public static final EmptyCreationExtras EMPTY = new EmptyCreationExtras();
}
