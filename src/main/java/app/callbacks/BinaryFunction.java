package app.callbacks;

import app.runtime.Function;

/**
 * Function type taking two arguments and returning one result.
 */
public interface BinaryFunction extends Function {
    Object invoke(Object obj, Object obj2);
}
