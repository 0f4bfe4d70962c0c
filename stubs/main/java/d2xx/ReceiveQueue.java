// Stand-in for the receive queue of the FTDI D2xx library, which no package registry serves.
// A small working replacement written only from its callers (DeviceController reads queued under
// lock); FtDevice's reader fills it.
package d2xx;

public class ReceiveQueue {
    /** Number of bytes queued; guarded by lock. */
    public int queued;
    /** The lock guarding the queue. */
    public final Object lock = new Object();
    private byte[] data = new byte[256];

    void add(byte[] src, int offset, int count) {
        synchronized (lock) {
            if (queued + count > data.length) {
                data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, queued + count));
            }
            System.arraycopy(src, offset, data, queued, count);
            queued += count;
            lock.notifyAll();
        }
    }

    int take(byte[] dst, int len, long timeoutMs) {
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                while (queued < len && System.currentTimeMillis() < deadline) {
                    lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int n = Math.min(queued, Math.min(len, dst.length));
            System.arraycopy(data, 0, dst, 0, n);
            System.arraycopy(data, n, data, 0, queued - n);
            queued -= n;
            return n;
        }
    }

    void clear() {
        synchronized (lock) {
            queued = 0;
        }
    }
}
