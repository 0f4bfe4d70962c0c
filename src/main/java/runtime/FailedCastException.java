/*
 * ClassCastException subtype that only carries a message.
 */
package runtime;

public final class FailedCastException extends ClassCastException {
	public FailedCastException(String message) {
		super(message);
	}
}
