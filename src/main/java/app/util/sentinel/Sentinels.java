/*
 * Holds one shared Marker labelled NULL as a static constant.
 */
package app.util.sentinel;

import app.common.Marker;

public abstract class Sentinels {
    public static final Marker nullSentinel = new Marker(28, "NULL");
}
