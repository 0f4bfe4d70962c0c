/*
 * Holds one client's id, running flag and its reader and sender threads.
 */
package com.melrarex.tabletmanager7;

public final class ClientSlot {
    public boolean running;
    public int slotId;
    public Thread senderThread;
    public Thread readerThread;

    public ClientSlot() {
    }
}
