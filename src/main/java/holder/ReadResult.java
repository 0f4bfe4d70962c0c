/*
 * A plain mutable holder with no behaviour; the reader fills both fields.
 */
package holder;

/**
 * The result of one read: the byte count (negative when the device is unusable) and the buffer.
 */
public final class ReadResult {
    public int count;
    public Object data;
}
