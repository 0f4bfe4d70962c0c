/*
 * Reads bytes from one accepted client socket on its own thread and feeds them to the shared
 * SocketServerState. Each pass copies the slot's running flag, reads what the stream has buffered,
 * pushes the bytes into the server's commandQueue, then runs processCommandBuffer on this same
 * thread to parse any complete lines. End of stream, a read exception or a stopped slot all end in
 * closeSlot and closing the socket.
 */
package com.melrarex.tabletmanager7;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import logging.Logger;

public final class ClientReader implements Runnable {
	public final SocketServerState server;
	public final Socket socket;
	/**
	 * Matched against ClientSlot.slotId to find this reader's slot on each pass and to close it.
	 */
	public final int slotId;
	public boolean running;
	public final InputStream input;
	/**
	 * Bytes queued since the last pause; enqueue raises it and run resets it once it reaches 500.
	 */
	public int bytesSinceSleep;

	public ClientReader(SocketServerState sv, Socket socket, int slotId) {
		server = sv;
		running = true;
		bytesSinceSleep = 0;
		this.socket = socket;
		this.slotId = slotId;
		InputStream in;
		try {
			in = socket.getInputStream();
		} catch (IOException e) {
			in = null;
			Log.e("SocketsManager", "EXC " + e.getMessage());
			Logger.log(server.logger, "Error Connecting to Client! " + slotId + " " + SocketServerState.SERVER_PORT);
		}
		// Stays null when the stream could not be obtained; the first available() call in run then
		// throws and takes the error path.
		input = in;
	}

	/**
	 * Boxes each of the first readBytesAmount bytes into commandQueue in order; a failed put is
	 * logged and that byte dropped, but it still counts toward the 500-byte pause.
	 */
	public final void enqueue(final int readBytesAmount, final byte[] incomingData) {
		for (int i = 0; i < readBytesAmount; i++) {
			Byte b = Byte.valueOf(incomingData[i]);
			try {
				server.commandQueue.put(b);
			} catch (Exception e) {
				String msg = "Error 1: " + SocketServerState.SERVER_PORT + " failed enqueue tcp command " + e.getMessage();
				Log.e("LIOM >>>", msg);
				Logger.log(server.logger, msg);
			}
			bytesSinceSleep++;
		}
	}

	@Override
	public final void run() {
		readLoop:
		{
			do {
				if (!running || Thread.currentThread().isInterrupted())
					break readLoop;
				// The copied slot flag is only checked at the top of the next pass, so one more
				// read happens after the slot is stopped.
				ClientSlot[] slots = server.slots;
				for (ClientSlot slot : slots) {
					if (slot.slotId == slotId)
						running = slot.running;
				}
				Exception readError;
				readStep:
				{
					try {
						int bytesToRead = 0 - server.commandQueue.size();
						List<Integer> allowedCommands = Arrays.asList(server.allowedCommands);
						int activeCommand = server.activeCommand;
						// The constructor of SocketServerState sets activeCommand to 67 and
						// allowedCommands to {67}, so this branch reads whatever is buffered; the
						// other branch reads a single byte.
						if (!allowedCommands.contains(activeCommand) && !(bytesToRead > 0)) {
							bytesToRead = 1;
						} else {
							int canRead = input.available();

							// Si se permite leer en paralelo o lo pendiente
							// excede lo disponible, se lee todo lo disponible.
							if (Arrays.asList(server.allowedCommands).contains(server.activeCommand) ||
									bytesToRead >= canRead) {
								bytesToRead = canRead;
							}
						}

						// Keeps the buffer at least one byte long so read waits for data instead
						// of returning zero at once.
						if (bytesToRead < 1) {
							bytesToRead = 1;
						}

						byte[] incomingData = new byte[bytesToRead];
						int readBytesAmount = input.read(incomingData);
						// -1 means the client closed its side; closeSlot interrupts this thread,
						// so the flag is cleared before leaving the loop.
						if (readBytesAmount == -1) {
							String msg = "closed by client " + SocketServerState.SERVER_PORT;
							Log.e("SocketsManager", msg);
							Logger.log(server.logger, msg);
							SocketServerState.closeSlot(server, slotId);
							Thread.interrupted();
							break readLoop;
						} else {
							try {
								if (server.activeCommand == 67) {
									enqueue(readBytesAmount, incomingData);
									// Example: three reads of 200 bytes bring the count to 600, so
									// it resets to 0 and the thread pauses 15 ms, spacing out
									// large bursts.
									if (bytesSinceSleep >= 500) {
										bytesSinceSleep = 0;
										try {
											Thread.sleep(15L);
										} catch (Exception e) {
											String msg = SocketServerState.SERVER_PORT + " sleep ex: " + e.getMessage();
											Log.e("SocketsManager", msg);
										}
									}
								}
							} catch (Exception e) {
								String msg = "send thread ex: " + e.getMessage();
								Log.e("SocketsManager", msg);
							}
							if (server.commandQueue.size() > 0) {
								server.processCommandBuffer();
							}
							if (input.available() == 0) {
								Thread.sleep(15L);
							}
						}
					} catch (Exception e) {
						readError = e;
						break readStep;
					}
					// A pass without exception starts the next pass; only a caught exception falls
					// through to the error handling below.
					continue;
				}

				Log.e("SocketsManager", SocketServerState.SERVER_PORT + " read thread socket ex: " + readError.getMessage());
				Logger.log(server.logger, SocketServerState.SERVER_PORT + " read thread socket ex: " + readError.getMessage());
				// The loop continues after this; closeSlot set the slot's running to false, so the
				// next pass copies it and the following check exits.
				SocketServerState.closeSlot(server, slotId);
				Thread.interrupted();
			} while (true);
		}

		// Runs even when the slot was already closed above; closeSlot lowers clientCount only for
		// a running slot, so this second call just logs and interrupts again.
		SocketServerState.closeSlot(server, slotId);
		if (socket != null) {
			try {
				socket.close();
				Log.e("SocketsManager", "SOCKET CLOSED");
			} catch (IOException e) {
				String msg = SocketServerState.SERVER_PORT + " Error, CommThread loop stop " + e.getMessage();
				Logger.log(server.logger, msg);
				e.printStackTrace();
			}
		}
	}
}
