// Stand-in for the receive queue of the FTDI D2xx library, which no package registry serves.
// A small working replacement written only from its callers (DeviceController reads i under the
// lock j); e_2's reader fills it.
package z0;

public class k_2 {
    /** Number of bytes queued; guarded by j. */
    public int i;
    /** The lock guarding the queue. */
    public final Object j = new Object();
    private byte[] data = new byte[256];

    void add(byte[] src, int offset, int count) {
        synchronized (j) {
            if (i + count > data.length) {
                data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, i + count));
            }
            System.arraycopy(src, offset, data, i, count);
            i += count;
            j.notifyAll();
        }
    }

    int take(byte[] dst, int len, long timeoutMs) {
        synchronized (j) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                while (i < len && System.currentTimeMillis() < deadline) {
                    j.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int n = Math.min(i, Math.min(len, dst.length));
            System.arraycopy(data, 0, dst, 0, n);
            System.arraycopy(data, n, data, 0, i - n);
            i -= n;
            return n;
        }
    }

    void clear() {
        synchronized (j) {
            i = 0;
        }
    }
}
