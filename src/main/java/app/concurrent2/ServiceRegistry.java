/*
 * Builds, during class initialization, a list holding one BuiltInServiceLoader. The loader's
 * iterator passes through IteratorSequence and OnceSequence before SequenceUtils.toList collects
 * it.
 */
package app.concurrent2;

import app.collections.IteratorSequence;
import app.handler.BuiltInServiceLoader;
import app.sequences.OnceSequence;
import app.sequences.SequenceUtils;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

public abstract class ServiceRegistry {

    public static final List serviceLoaders;

    static {
        Iterator it;
        try {
            BuiltInServiceLoader serviceLoader = new BuiltInServiceLoader();
            it = Arrays.asList(new BuiltInServiceLoader[] { serviceLoader }).iterator();
        } catch (Throwable throwable) {
            ServiceConfigurationError serviceConfigurationError = new ServiceConfigurationError(throwable.getMessage(), throwable);
            throw serviceConfigurationError;
        }
        IteratorSequence converted = new IteratorSequence(1, it);
        OnceSequence mapped = new OnceSequence(converted);
        List list = SequenceUtils.toList(mapped);
        serviceLoaders = list;
    }
}
