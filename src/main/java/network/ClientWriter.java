/*
 * Runs on its own thread for one client slot. It polls the server for queued bytes, writes them
 * out, and sleeps 15 ms whenever nothing is waiting. The loop ends when the slot stops running or
 * the thread is interrupted. On any exception it logs and closes the slot.
 */
package network;

import com.melrarex.tabletmanager7.ClientSlot;
import com.melrarex.tabletmanager7.SocketServerState;

import java.io.OutputStream;
import java.net.Socket;

import logging.Logger;

/**
 * Sends the queued answers to the client while its slot runs. The socket is closed by the reader.
 */
public final class ClientWriter implements Runnable {
    private final SocketServerState server;
    private final Socket socket;
    private final int slotId;

    public ClientWriter(SocketServerState server, Socket socket, int slotId) {
        this.server = server;
        this.socket = socket;
        this.slotId = slotId;
    }

    @Override
    public final void run() {
        try {
            OutputStream out = socket.getOutputStream();
            while (slotRunning() && !Thread.currentThread().isInterrupted()) {
                // An empty array means nothing is queued right now.
                byte[] bytes = SocketServerState.takeBoardBytes(server);
                if (bytes.length > 0) {
                    out.write(bytes);
                    out.flush();
                } else {
                    // An interrupt during the sleep throws InterruptedException, which the catch
                    // below handles like any other failure.
                    Thread.sleep(15L);
                }
            }
        } catch (Exception e) {
            Logger.log(server.logger, SocketServerState.SERVER_PORT + " write thread ex: " + e.getMessage());
            // Only the exception path closes the slot. A normal exit of the loop leaves that to
            // whoever stopped the slot.
            SocketServerState.closeSlot(server, slotId);
        }
    }

    /**
     * A slot id that is not found counts as stopped, so the loop ends.
     */
    private boolean slotRunning() {
        for (ClientSlot slot : server.slots) {
            if (slot.slotId == slotId) {
                return slot.running;
            }
        }
        return false;
    }
}
