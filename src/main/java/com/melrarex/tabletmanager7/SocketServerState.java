/*
 * Holds the state of a TCP command server on a fixed port: one client slot, two byte queues and a
 * parser for text lines carrying set, get and test commands. Reader threads push incoming bytes
 * into commandQueue and call processCommandBuffer, which assembles accepted bytes into lines,
 * checks their grammar and passes set and get lines to handleCommand. handleCommand reads or
 * writes UserConfig fields by reflection through LiomConfigCommandHandler and queues a reply on
 * boardQueue, which takeBoardBytes drains. closeSlot and stopServer end clients by clearing flags
 * and queues and interrupting the slot's threads.
 */
package com.melrarex.tabletmanager7;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import app.util.DebugLog;
import logging.Logger;
import command.CommandTable;
import text.StringUtil;
import util.ConfigUtils;

public final class SocketServerState {
	public static final int SERVER_PORT = 5096;

	public ServerSocket serverSocket;
	public final Logger deps;
	public final Logger logger;
	/**
	 * Number of connected clients; closeSlot lowers it but never below zero, and stopServer resets
	 * it.
	 */
	public int clientCount;
	public int activeCommand;
	public final Integer allowedCommands[];
	public boolean clientAccept;
	public boolean listening;
	/**
	 * Unbounded deque of boxed incoming bytes, filled by ClientReader.enqueue and drained by
	 * processCommandBuffer.
	 */
	public final LinkedBlockingDeque commandQueue;
	/**
	 * Unbounded deque of boxed reply bytes, filled by enqueueBoardBytes and drained by
	 * takeBoardBytes.
	 */
	public final LinkedBlockingDeque boardQueue;
	public final ClientSlot[] slots;
	/**
	 * Partial line collected by processCommandBuffer; reset to empty after each completed line or
	 * rejected byte.
	 */
	public byte[] commandBuffer;
	public final LiomConfigCommandHandler commandHandler;

	public SocketServerState(Logger deps) {
		this.deps = deps;
		this.logger = deps;
		clientCount = 0;
		activeCommand = -1;
		allowedCommands = new Integer[] { 67 };
		clientAccept = true;
		listening = true;
		int[] slotIds = new int[] { 1, 2, 3, 4 };
		activeCommand = 67;
		commandQueue = new LinkedBlockingDeque();
		boardQueue = new LinkedBlockingDeque();
		// Only the first slot id is used.
		ClientSlot[] newSlots = new ClientSlot[1];
		int slotCount = 0;
		for (int index = 0; index < 1; ++index) {
			int slotId = slotIds[index];
			ClientSlot slot = new ClientSlot();
			slot.running = false;
			slot.slotId = slotId;
			newSlots[slotCount] = slot;
			++slotCount;
		}
		slots = newSlots;
		BackgroundTask serverTask = new BackgroundTask(2, this);
		Thread socketMainThread = new Thread(serverTask);
		socketMainThread.start();
		commandBuffer = new byte[0];

		UserConfig config = deps.config;
		LiomConfigCommandHandler handler = new LiomConfigCommandHandler();
		handler.counter = 0;
		handler.config = config;
		Context context = deps.context;
		handler.context = context;
		handler.debugLog = deps.debugLog;
		// Settings persist in the app's private SharedPreferences named after the package.
		handler.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		commandHandler = handler;
	}

	/**
	 * The matching slot's readerThread and senderThread must already be set, since both are
	 * interrupted unconditionally. Queues are cleared and clientCount lowered only when the slot
	 * was running, so a repeated call leaves the count unchanged.
	 */
	public static void closeSlot(final SocketServerState server, final int slotId) {
			for (ClientSlot slot : server.slots) {
				if (slot.slotId == slotId) {
					if (slot.running) {
						server.commandQueue.clear();
						server.boardQueue.clear();
						server.clientCount--;
						if (server.clientCount < 0) {
							server.clientCount = 0;
						}
						Log.e("SocketsManager", SERVER_PORT + " closed" +
							", socketClientsAmount " + server.clientCount);
						Logger.log(server.logger, SERVER_PORT + " was closed. Sockets n: " + server.clientCount);
					} else {
						Log.e("SocketsManager", "closed ex: slot is not running" +
							", socketClientsAmount " + server.clientCount);
					}
					slot.running = false;
					slot.readerThread.interrupt();
					slot.senderThread.interrupt();
				}
			}
	}

	/**
	 * Drains boardQueue into a new array one element at a time, keeping queue order; returns an
	 * empty array when nothing is queued.
	 */
	public static byte[] takeBoardBytes(final SocketServerState server) {
		byte[] bytes = new byte[0];
		LinkedBlockingDeque queue = server.boardQueue;
		if (queue.size() > 0) {
			do {
				Byte b;
				try {
					b = (Byte) queue.take();
				} catch (Exception ex) {
					String msg = "Error 3: " + SERVER_PORT + " failed dequeue board command " + ex.getMessage();
					Log.e("Accel >>>", msg);
					Logger.log(server.logger, msg);
					b = null;
				}
				byte value = b;
				bytes = Arrays.copyOf(bytes, bytes.length + 1);
				bytes[bytes.length - 1] = value;
			} while (queue.size() > 0);
		}
		return bytes;
	}

	/**
	 * Closes the listening socket, logging a failed close, then stops running slots and clears the
	 * listening flag.
	 */
	public final void stopServer(final String stopMessage) {
		String messageClose = StringUtil.concat("Serv Closed. ", stopMessage);
		final Logger logger = this.logger;
		Log.e("SocketsManager", messageClose);
		Logger.log(logger, "Serv Closed. " + stopMessage);

		final ServerSocket serverSocket = this.serverSocket;
		if (serverSocket != null) {
			try {
				serverSocket.close();
				Logger.log(logger, ">>>>Server stopped 1");
			} catch (IOException e) {
				String message = SERVER_PORT + " Close server fail, " + e.getMessage();
				Log.e("SocketsManager", message);
				Logger.log(logger, message);
			}
		}
		// Cleared even when close failed, so a later stop skips the socket.
		this.serverSocket = null;
		for (ClientSlot clientSlot : this.slots) {
			// Only running slots are interrupted, so a slot whose threads were never assigned is
			// left alone.
			if (clientSlot.running == true) {
				clientSlot.running = false;
				clientSlot.readerThread.interrupt();
				clientSlot.senderThread.interrupt();
			}
		}

		this.clientCount = 0;
		this.listening = false;
	}

	public final void enqueueBoardCommand(final Byte b) {
		String msg;
		try {
			boardQueue.put(b);
		} catch (Exception ex) {
			msg = "Error 1:" + SERVER_PORT + " failed enqueue board command " + ex.getMessage();
			Log.e("Accel >>>", msg);
			Logger.log(logger, msg);
		}
	}

	/**
	 * Queues the bytes in array order, so takeBoardBytes returns a reply in the same byte
	 * sequence.
	 */
	public final void enqueueBoardBytes(final byte[] bytes) {
		final int length = bytes.length;
		int i = 0;
		while (i < length) {
			final byte next = bytes[i];
			enqueueBoardCommand(Byte.valueOf(next));
			++i;
		}
	}

	/**
	 * Executes one line from processCommandBuffer, such as "set name 5" or "get name", already
	 * without CR or LF and with single spaces, and queues the reply on boardQueue, plus a second
	 * line for the status report. split[1] must exist; a one-word line throws here and the caller
	 * only logs it.
	 */
	public final void handleCommand(StringBuilder commandBufferString) {
		final String[] split = commandBufferString.toString().split(" ");
		final String command = split[0];
		final String paramName = split[1];
		final boolean isSet = command.equals("set");
		final ResultCode unknownProp = ResultCode.ARG_UNKNOWN_PROP_NAME;
		final ConfigKey firstTime = ConfigKey.FIRST_TIME_SETTING;
		final ConfigKey secondTime = ConfigKey.SECOND_TIME_SETTING;
		final ConfigKey thirdTime = ConfigKey.THIRD_TIME_SETTING;
		final ConfigKey fourthTime = ConfigKey.FOURTH_TIME_SETTING;
		final ResultCode unknownError = ResultCode.UNKNOWN_ERROR;
		final ResultCode success = ResultCode.SUCCESS;

		final LiomConfigCommandHandler handler = this.commandHandler;
		String fieldVal = "";
		if (isSet) {
			String paramValueStr;
			String propertyName;
			// A set needs exactly three words; otherwise property and value are both empty and
			// fromName gets the empty name.
			if (split.length == 3) {
				propertyName = split[1];
				paramValueStr = split[2];
			} else {
				propertyName = "";
				paramValueStr = "";
			}
			final ConfigKey key = ConfigKey.fromName(propertyName);
			ResultCode r = unknownProp;
			if (key != null) {
				// Only Integer-typed keys are parsed, checked and stored; any other known key
				// reports success without changing anything.
				if (key.valueType == Integer.class) {
					// Time properties are parsed by their handler from the raw text.
					final boolean isTime = key == firstTime || key == secondTime
							|| key == thirdTime || key == fourthTime;
					// Time keys skip integer parsing: their raw text goes to the handler method,
					// which returns the Integer to store or null for bad text.
					Integer value = !isTime ? ConfigUtils.parseIntOrNull(paramValueStr) : null;
					r = ResultCode.BAD_VALUE;
					if (value != null || isTime) {
						final ResultCode badValue = r;
						final Integer min = key.min;
						// Bounds are inclusive: with min 0 and max 10, 10 passes while 11 or -1
						// give RANGE_ERROR. Time values are still null here, so they skip both
						// checks.
						if (min != null && value != null && value.intValue() < min.intValue()) {
							r = ResultCode.RANGE_ERROR;
						} else {
							r = success;
						}
						final Integer max = key.max;
						if (max != null && value != null && value.intValue() > max.intValue()) {
							r = ResultCode.RANGE_ERROR;
						}
						if (r == success) {
							final ConfigKey skipped = ConfigKey.SKIPPED;
							final String handlerName = key.handlerName;
							if (handlerName != null && !handlerName.equals("")) {
								try {
									final Method method = handler.findHandlerMethod(key);
									if (method != null) {
										// SKIPPED and MODE_OPTION handlers return the Integer to
										// store; other non-time handlers return the ResultCode
										// itself.
										if (key != skipped && key != ConfigKey.MODE_OPTION) {
											if (!isTime) {
												r = (ResultCode) method.invoke(handler, value);
											} else {
												value = (Integer) method.invoke(handler, paramValueStr);
												if (value == null) {
													r = badValue;
												}
											}
										} else {
											value = (Integer) method.invoke(handler, value);
										}
									} else {
										// A key naming a handler that cannot be found gives
										// UNKNOWN_ERROR and nothing is stored.
										r = unknownError;
									}
								} catch (Exception ex) {
									LiomConfigCommandHandler.logError("EXC: " + ex.getMessage());
									r = unknownError;
								}
							}

							if (r == success) {
								final UserConfig config = handler.config;
								final String fieldName = key.fieldName;
								try {
									if (fieldName != null) {
										// Writes the value into the UserConfig field named by the
										// key, then persists it with saveSetting; a key without
										// fieldName is only saved.
										config.getClass().getField(fieldName).set(config, value);
									}
									handler.saveSetting(key, value);
									// counter counts file-generating properties since
									// FIRST_FILE_PROP, which restarts it at 1; each further one
									// adds 1.
									if (key.generatesFile) {
										if (key == ConfigKey.FIRST_FILE_PROP) {
											handler.counter = 1;
										} else {
											handler.counter++;
										}
										// When the counter equals the key count minus one, for
										// example 9 with 10 keys, the config file is written, all
										// fields are logged if ltm_debug is above zero, and the
										// counter restarts at 0.
										if (handler.counter == ConfigKey.all().length - 1) {
											LiomConfigCommandHandler.logError("file generated " + handler.writeConfigFile());
											if (config.ltm_debug > 0) {
												final DebugLog debugLog = handler.debugLog;
												if (debugLog != null) {
													debugLog.writeDebugLog("FILE UPDATED FROM LTM CONFIG");
												}
											}
											for (ConfigKey logKey : ConfigKey.all()) {
												final String logField = logKey.fieldName;
												if (logField != null && logKey != skipped) {
													final String fieldValue = "" + config.getClass().getField(logField).get(config);
													if (config.ltm_debug > 0) {
														final String message = logField + " " + fieldValue;
														final DebugLog debugLog = handler.debugLog;
														if (debugLog != null) {
															debugLog.writeDebugLog(message);
														}
													}
												}
											}
											handler.counter = 0;
										}
									} else {
										LiomConfigCommandHandler.logError("prop " + key.name + " " + value);
									}
								} catch (Exception e) {
									LiomConfigCommandHandler.logError("EXC: " + e.getMessage());
									r = unknownError;
								}
							}
						}
					}
				} else {
					r = success;
				}
			}
			// r is null when a handler returns no ResultCode; the reply then carries
			// UNKNOWN_ERROR.
			ResultCode result = unknownError;
			if (r != null) {
				result = r;
			}
			// The reply echoes the code, the word set, the property and the raw value, with a
			// carriage return passed to StringUtil.join as the last part.
			String reply = StringUtil.join(new StringBuilder().append(result.code).append(" set ")
					.append(propertyName).append(" "), paramValueStr, "\r");
			if (result != success) {
				LiomConfigCommandHandler.logError("ERROR: " + reply);
			}
			this.enqueueBoardBytes(reply.getBytes());
		} else if (command.equals("get")) {
			final UserConfig config = handler.config;
			final ConfigKey key = ConfigKey.fromName(paramName);
			final ConfigKey reportKey = ConfigKey.STATUS_REPORT;
			ResultCode result = success;
			// An unknown name answers ARG_UNKNOWN_PROP_NAME with an empty value; a reflection
			// failure answers UNKNOWN_ERROR.
			if (key != null) {
				try {
					final String fieldName = key.fieldName;
					// The status report key leaves fieldVal empty; its content follows as a
					// separate line taken from deps.service.statusString.
					if (key != reportKey) {
						if (key == ConfigKey.VERSION) {
							fieldVal = "v7.01";
						} else if (key == ConfigKey.SETTINGS_CHANGE_PERMISSIONS) {
							fieldVal = "" + Settings.System.canWrite(handler.context);
						} else if (fieldName != null) {
							fieldVal = "" + config.getClass().getField(fieldName).get(config);
							// Time fields are stored as integers and turned into text by
							// formatTime before replying.
							if (key == firstTime || key == secondTime || key == thirdTime
									|| key == fourthTime) {
								fieldVal = LiomConfigCommandHandler.formatTime(fieldVal);
							}
						}
					}
				} catch (Exception e) {
					result = unknownError;
				}
			} else {
				result = unknownProp;
			}

			String response = result.code + " get " + paramName + " " + fieldVal;
			// The status report is sent as a second line, so the first one gets no terminator.
			final byte[] responseBytes = (!Arrays.asList(new ConfigKey[] { reportKey }).contains(key)
					? StringUtil.concat(response, "\r") : response).getBytes();
			final ConfigKey requested = ConfigKey.fromName(paramName);
			enqueueBoardBytes(responseBytes);
			if (requested == reportKey) {
				enqueueBoardBytes((deps.service.statusString + "\r").getBytes());
			}
		}
	}

	/**
	 * Drains commandQueue byte by byte on the caller's thread until it is empty, building lines in
	 * commandBuffer. A byte outside the accepted set discards the whole partial line. A CR or LF
	 * ends a line; lines longer than three bytes including the terminator are parsed and answered,
	 * shorter ones only logged, and the buffer is reset either way.
	 */
	public final void processCommandBuffer() {
		while (true) {
			LinkedBlockingDeque queue = this.commandQueue;
			if (queue.size() <= 0) {
				return;
			}
			Byte b;
			try {
				b = (Byte) queue.take();
			} catch (Exception e) {
				String msg = "Error 3: " + SERVER_PORT + " failed dequeue command " + e.getMessage();
				Log.e("Accel >>>", msg);
				Logger.log(logger, msg);
				b = null;
			}

			byte saveByte = b;
			boolean isLower = saveByte >= (byte) 97 && saveByte <= (byte) 122;
			boolean isNumber = saveByte >= (byte) 48 && saveByte <= (byte) 57;
			boolean isSpace = saveByte == (byte) 32;
			boolean isNewLine = saveByte == (byte) 10;
			boolean isReturn = saveByte == (byte) 13;

			// Accepted: lowercase letters, digits, space, LF, comma, dash, CR and colon.
			if (!isLower && !isNumber && !isSpace && !isNewLine && saveByte != (byte) 44
					&& saveByte != (byte) 45 && !isReturn && saveByte != (byte) 58) {
				Log.e("SocketsManager", "error " + (int) saveByte + " " + ConfigUtils.describeByte(saveByte));
				commandBuffer = new byte[0];
				continue;
			}

			byte[] current = commandBuffer;
			// Spaces are dropped at the start of the buffer and after another space, so "  get
			// x\r" is stored as "get x\r".
			boolean isMultipleSpace = current.length > 0 && current[current.length - 1] == (byte) 32;
			if (isSpace) {
				if (!isMultipleSpace && current.length != 0) {
					byte[] extended = Arrays.copyOf(current, current.length + 1);
					extended[extended.length - 1] = saveByte;
					commandBuffer = extended;
				}
			} else {
				byte[] extended = Arrays.copyOf(current, current.length + 1);
				extended[extended.length - 1] = saveByte;
				commandBuffer = extended;
			}
			if (!isNewLine && !isReturn) {
				continue;
			}

			byte[] message = commandBuffer;
			// For example "get\r" has 4 bytes and is parsed, while "ab\r" with 3 bytes is only
			// logged and dropped.
			if (message.length > 3) {
				StringBuilder paramBuffer = new StringBuilder();
				ResultCode commandErrorCode = ResultCode.SUCCESS;
				StringBuilder lineBuffer = new StringBuilder();
				try {
					int buffLen = message.length;
					String commandName = "";
					// Parsing branches on the code CommandTable.codeOf returns for commandState;
					// commandState 6 is assigned whenever an error is recorded.
					int commandState = 2;
					for (int index = 0; index < buffLen; index++) {
						byte currentByte = message[index];
						// paramBuffer gathers the current word without spaces; lineBuffer gathers
						// the whole line without CR or LF for the reply and for handleCommand.
						boolean byteIsSpace = currentByte == 32;
						boolean byteIsNewLine = currentByte == 10;
						boolean byteIsReturn = currentByte == 13;
						if (!byteIsSpace) {
							paramBuffer.append(ConfigUtils.describeByte(currentByte));
						}
						if (!byteIsNewLine && !byteIsReturn) {
							lineBuffer.append(ConfigUtils.describeByte(currentByte));
						}
						boolean separator = byteIsNewLine || byteIsSpace || byteIsReturn;
						int state = CommandTable.codeOf(commandState);
						if (state == 1) {
							// Reading the command word.
							if (separator) {
								// The first word must be set, get or test; anything else records
								// ARG_UNKNOWN_COMMAND and sets commandState 6.
								commandName = paramBuffer.toString().trim();
								paramBuffer = new StringBuilder();
								if (commandName.equals("set") || commandName.equals("get") || commandName.equals("test")) {
									commandState = 3;
								} else {
									Log.e("SocketsManager", commandName + " Command");
									commandErrorCode = ResultCode.ARG_UNKNOWN_COMMAND;
									commandState = 6;
								}
							}
						} else if (state == 2) {
							// Reading the property name.
							if (separator) {
								String propertyName = paramBuffer.toString().trim();
								paramBuffer = new StringBuilder();
								boolean knownProperty = true;
								// "ltm" is accepted besides the ConfigKey names; get and test then
								// move to commandState 5, set to 4.
								if (!propertyName.equals("ltm")) {
									String[] names = new String[0];
									for (ConfigKey key : ConfigKey.values()) {
										names = ConfigUtils.appendElement(names, key.name);
									}
									if (!Arrays.asList(names).contains(propertyName)) {
										commandErrorCode = ResultCode.ARG_UNKNOWN_PROP_NAME;
										Log.e("SocketsManager", "message not complete");
										commandState = 6;
										knownProperty = false;
									}
								}
								if (knownProperty) {
									if (commandName.equals("get") || commandName.equals("test")) {
										commandState = 5;
									} else {
										commandState = 4;
									}
								}
							}
						} else if (state == 3 && (byteIsNewLine || byteIsReturn)) {
							// Reading the property value.
							paramBuffer = new StringBuilder();
							commandState = 5;
						}
						if (byteIsNewLine || byteIsReturn) {
							// A terminator while the code is still 1, 2 or 3 means that part is
							// missing; the matching error is recorded and commandState set to 6,
							// any other code continues.
							int endState = CommandTable.codeOf(commandState);
							if (endState == 1) {
								commandErrorCode = ResultCode.ARG_MISSING_COMMAND;
							} else if (endState == 2) {
								commandErrorCode = ResultCode.ARG_MISSING_PROP_NAME;
							} else if (endState == 3) {
								commandErrorCode = ResultCode.ARG_MISSING_PROP_VALUE;
							} else {
								continue;
							}
							commandState = 6;
						}
					}

					int finalState = CommandTable.codeOf(commandState);
					// Code 4 runs the test echo or handleCommand, code 5 queues the error code
					// with the line, and any other code is only logged.
					if (finalState == 4) {
						if (commandName.equals("test")) {
							enqueueBoardBytes((commandErrorCode.code + " " + lineBuffer + "\n").getBytes());
						} else {
							handleCommand(lineBuffer);
						}
					} else if (finalState == 5) {
						String errorLine = commandErrorCode.code + " " + lineBuffer + "\n";
						byte[] errorBytes = errorLine.getBytes();
						Log.e("SocketsManager", "ERROR " + errorLine);
						enqueueBoardBytes(errorBytes);
					} else {
						Log.e("SocketsManager", "ERROR IN THE PARSING");
					}
				} catch (Exception e) {
					// Any exception, including one from handleCommand, is logged and the line gets
					// no reply.
					Log.e("SocketsManager", "EXC " + String.valueOf(e.getClass()) + " " + e.getMessage());
				}
			} else {
				byte[] removed = commandBuffer;
				Log.e("SocketsManager", "message removed " + ConfigUtils.bytesToText(removed.length, removed));
			}
			// Reset for every completed line, so the next byte starts a new command.
			commandBuffer = new byte[0];
		}
	}
}
