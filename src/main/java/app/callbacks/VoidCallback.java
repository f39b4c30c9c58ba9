/*
 * Marker extending kotlin.Function; it adds no methods.
 */
package app.callbacks;

import kotlin.Function;

public interface VoidCallback extends Function {
}
