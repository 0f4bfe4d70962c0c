package runtime;

import java.io.Serializable;

public abstract class Result implements Serializable {
	/**
	 * Returns the wrapped exception when the value is a {@link Failure}, otherwise null.
	 */
	public static final Throwable exceptionOrNull(Object obj) {
		return obj instanceof Failure ? ((Failure) obj).exception : null;
	}
}
