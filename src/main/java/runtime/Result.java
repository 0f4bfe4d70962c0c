package runtime;

import java.io.Serializable;

public abstract class Result implements Serializable {
	/**
	 * Returns the wrapped exception when the value is a {@link Failure}, otherwise null.
	 */
	public static final Throwable exceptionOrNull(Object result) {
		return result instanceof Failure ? ((Failure) result).exception : null;
	}
}
