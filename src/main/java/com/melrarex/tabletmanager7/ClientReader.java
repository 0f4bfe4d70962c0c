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
	public final int slotId;
	public boolean running;
	public final InputStream input;
	public int bytesSinceSleep;

	public ClientReader(SocketServerState sv, Socket socket, int clientId) {
		server = sv;
		running = true;
		bytesSinceSleep = 0;
		this.socket = socket;
		this.slotId = clientId;
		InputStream temp;
		try {
			temp = socket.getInputStream();
		} catch (IOException e) {
			temp = null;
			Log.e("SocketsManager", "EXC " + e.getMessage());
			Logger.log(server.logger, "Error Connecting to Client! " + slotId + " " + SocketServerState.SERVER_PORT);
		}
		input = temp;
	}

	public final void enqueue(final int readBytesAmount, final byte[] incomingData) {
		for (int i = 0; i < readBytesAmount; i++) {
			Byte b = Byte.valueOf(incomingData[i]);
			try {
				server.commandQueue.put(b);
			} catch (Exception e) {
				String s = "Error 1: " + SocketServerState.SERVER_PORT + " failed enqueue tcp command " + e.getMessage();
				Log.e("LIOM >>>", s);
				Logger.log(server.logger, s);
			}
			bytesSinceSleep++;
		}
	}

	@Override
	public final void run() {
		Exception ex1;
		object188:
		{
			do {
				if (!running || Thread.currentThread().isInterrupted())
					break object188;
				ClientSlot[] arr = server.slots;
				for (ClientSlot slot : arr) {
					if (slot.slotId == slotId)
						running = slot.running;
				}
				Exception ex2;
				object60:
				{
					try {
						int bytesToRead = 0 - server.commandQueue.size();
						List<Integer> allowedCommands = Arrays.asList(server.allowedCommands);
						int activeCommand = server.activeCommand;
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

						if (bytesToRead < 1) {
							bytesToRead = 1;
						}

						byte[] incomingData = new byte[bytesToRead];
						int readBytesAmount = input.read(incomingData);
						if (readBytesAmount == -1) {
							String s = "closed by client " + SocketServerState.SERVER_PORT;
							Log.e("SocketsManager", s);
							Logger.log(server.logger, s);
							SocketServerState.closeSlot(server, slotId);
							Thread.interrupted();
							break object188;
						} else {
							try {
								if (server.activeCommand == 67) {
									enqueue(readBytesAmount, incomingData);
									if (bytesSinceSleep >= 500) {
										bytesSinceSleep = 0;
										try {
											Thread.sleep(15L);
										} catch (Exception e) {
											String s1 = SocketServerState.SERVER_PORT + " sleep ex: " + e.getMessage();
											Log.e("SocketsManager", s1);
										}
									}
								}
							} catch (Exception e2) {
								String s2 = "send thread ex: " + e2.getMessage();
								Log.e("SocketsManager", s2);
							}
							if (server.commandQueue.size() > 0) {
								server.processCommandBuffer();
							}
							if (input.available() == 0) {
								Thread.sleep(15L);
							}
						}
					} catch (Exception e) {
						ex2 = e;
						break object60;
					}
					continue;
				}

				Log.e("SocketsManager", SocketServerState.SERVER_PORT + " read thread socket ex: " + ex2.getMessage());
				Logger.log(server.logger, SocketServerState.SERVER_PORT + " read thread socket ex: " + ex2.getMessage());
				SocketServerState.closeSlot(server, slotId);
				Thread.interrupted();
			} while (true);
		}

		SocketServerState.closeSlot(server, slotId);
		if (socket != null) {
			try {
				socket.close();
				Log.e("SocketsManager", "SOCKET CLOSED");
			} catch (IOException e3) {
				String s3 = SocketServerState.SERVER_PORT + " Error, CommThread loop stop " + e3.getMessage();
				Logger.log(server.logger, s3);
				ex1 = e3;
				ex1.printStackTrace();
			}
		}
	}
}
