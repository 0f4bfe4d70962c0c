/*
 * NullPointerException subtype with no message or behaviour of its own.
 */
package runtime;

public final class NullValueException extends NullPointerException {
}
