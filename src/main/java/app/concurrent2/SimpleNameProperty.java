/*
 * Bound callable reference to the classSimpleName getter on CoroutineSupport; produce returns the
 * simple name of the receiver's class. Equality against another instance compares owner, name,
 * signature and receiver. Against any other reflected callable, it defers to that object using the
 * resolved form from resolveCached. When the reflected field is still null, resolveCached stores
 * this object in it.
 */
package app.concurrent2;

import app.callbacks.Producer;
import app.concurrent.CoroutineSupport;
import app.reflect.ReflectedCallable;
import app.runtime.CallableRef;
import app.runtime.Checks;
import app.runtime.ReflectionSupport;
import app.text.TextJoiner;

public final class SimpleNameProperty extends CallableRef implements Producer, ReflectedCallable {

    public final boolean useLocalCache;

    public SimpleNameProperty(PropertyOwner owner) {
        super(owner, CoroutineSupport.class, "classSimpleName", "getClassSimpleName(Ljava/lang/Object;)Ljava/lang/String;", true);
        // With this flag false, resolveCached always goes through the reflected field instead of
        // returning this directly.
        this.useLocalCache = false;
    }

    @Override
    public final Object produce() {
        String simpleName = this.receiver.getClass().getSimpleName();
        return simpleName;
    }

    @Override
    public final boolean equals(Object other) {
        boolean equal;
        if (other == this) {
            equal = true;
        } else if (other instanceof SimpleNameProperty) {
            SimpleNameProperty simpleNameProperty = (SimpleNameProperty) other;
            equal = this.owner().equals(simpleNameProperty.owner()) &&
                    this.name.equals(simpleNameProperty.name) &&
                    this.signature.equals(simpleNameProperty.signature) &&
                    Checks.equal(this.receiver, simpleNameProperty.receiver);
        } else if (other instanceof ReflectedCallable) {
            // The other object decides equality, receiving this object's resolved form as the
            // argument.
            equal = other.equals(resolveCached());
        } else {
            equal = false;
        }
        return equal;
    }

    public final ReflectedCallable resolveCached() {
        ReflectedCallable cached;
        if (this.useLocalCache) {
            cached = this;
        } else {
            cached = this.reflected;
            if (cached == null) {
                ReflectionSupport.factory.getClass();
                cached = this;
                this.reflected = cached;
            }
        }
        return cached;
    }

    @Override
    public final int hashCode() {
        // The receiver is left out of the hash, so instances that differ only in receiver share a
        // hash code. This stays consistent with equals, which also requires matching owner, name
        // and signature.
        return this.signature.hashCode() + (this.name.hashCode() + (this.owner().hashCode() * 31)) * 31;
    }

    @Override
    public final String toString() {
        ReflectedCallable resolved = resolveCached();
        String str;
        // A resolved form other than this object supplies its own text; otherwise the text is
        // built from the property name.
        if (resolved != this) {
            str = resolved.toString();
        } else {
            str = TextJoiner.join(new StringBuilder("property "), this.name, " (Kotlin reflection is not available)");
        }
        return str;
    }
}
