/*
 * Holds the exception of a failed result and compares, hashes and prints by that exception.
 */
package runtime;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps the exception of a failed result.
 */
public final class Failure implements Serializable {
	public final Throwable exception;

	public Failure(Throwable exception) {
		this.exception = exception;
	}

	@Override
	public final boolean equals(Object other) {
		// Intrinsics.areEqual compares the two exceptions with equals and treats two nulls as
		// equal.
		return other instanceof Failure && Intrinsics.areEqual(exception, ((Failure) other).exception);
	}

	@Override
	public final int hashCode() {
		// Unlike equals, this throws NullPointerException when exception is null.
		return exception.hashCode();
	}

	@Override
	public final String toString() {
		return "Failure(" + exception + ')';
	}
}
