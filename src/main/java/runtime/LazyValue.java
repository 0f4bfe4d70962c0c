/*
 * Computes a value once, on the first getValue call, and caches it, using UNINITIALIZED as the
 * not-yet-computed marker and this object as the lock.
 */
package runtime;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * A value computed by its initializer on first access, guarded by a lock.
 */
public final class LazyValue implements Serializable {
    public Lambda initializer;

    public volatile Object value;

    public final Object lock;

    public LazyValue(Function0 producer) {
        initializer = (Lambda) producer;
        value = Sentinel.UNINITIALIZED;
        lock = this;
    }

    public final Object getValue() {
        Object result = value;
		// Fast path: a volatile read with no lock once the value exists.
		if (result != Sentinel.UNINITIALIZED) {
			return result;
		}
		synchronized (lock) {
			result = value;
			// Checked again under the lock because another thread may have computed the value
			// while this one waited.
			if (result == Sentinel.UNINITIALIZED) {
				Lambda producer = initializer;
				Intrinsics.checkNotNull(producer);
				result = ((Function0) producer).invoke();
				value = result;
				// Dropping the initializer lets it be collected; it is never reached again because
				// value no longer holds the marker.
				initializer = null;
			}
		}
		return result;
    }

    @Override
    public final String toString() {
        // Reads the field first, so printing never triggers the computation.
        return value != Sentinel.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
