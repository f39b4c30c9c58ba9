/*
 * Function2 over Object arguments and result, redeclaring invoke(Object, Object).
 */
package app.callbacks;

import kotlin.jvm.functions.Function2;

public interface BinaryFunction extends Function2<Object, Object, Object> {
    Object invoke(Object obj, Object obj2);
}
