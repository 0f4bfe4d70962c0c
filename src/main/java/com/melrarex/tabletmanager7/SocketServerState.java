package com.melrarex.tabletmanager7;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import app.util.TaggedHolder;
import logging.Logger;
import command.CommandTable;
import text.StringUtil;
import util.ConfigUtils;

public final class SocketServerState {
	public static final int SERVER_PORT = 5096;

	public ServerSocket serverSocket;
	public final Logger deps;
	public final Logger logger;
	public int clientCount;
	public int activeCommand;
	public final Integer allowedCommands[];
	public boolean clientAccept;
	public boolean listening;
	public final LinkedBlockingDeque commandQueue;
	public final LinkedBlockingDeque boardQueue;
	public final ClientSlot[] slots;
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
		int[] numArray = new int[] { 1, 2, 3, 4 };
		activeCommand = 67;
		commandQueue = new LinkedBlockingDeque();
		boardQueue = new LinkedBlockingDeque();
		// Only the first slot id is used.
		ClientSlot[] nArray = new ClientSlot[1];
		int pv = 0;
		for (int index = 0; index < 1; ++index) {
			int i = numArray[index];
			ClientSlot v = new ClientSlot();
			v.running = false;
			v.slotId = i;
			nArray[pv] = v;
			++pv;
		}
		slots = nArray;
		BackgroundTask t = new BackgroundTask(2, this);
		Thread socketMainThread = new Thread(t);
		socketMainThread.start();
		commandBuffer = new byte[0];

		UserConfig s = (UserConfig) deps.config;
		LiomConfigCommandHandler h = new LiomConfigCommandHandler();
		h.counter = 0;
		h.config = s;
		Context c = (Context) deps.context;
		h.context = c;
		h.configSource = (TaggedHolder) deps.logger;
		h.prefs = c.getSharedPreferences(c.getPackageName(), 0);
		commandHandler = h;
	}

	public static void closeSlot(final SocketServerState s, final int slotId) {
		SocketServerState sv = s;
			for (ClientSlot slot : sv.slots) {
				if (slot.slotId == slotId) {
					if (slot.running) {
						s.commandQueue.clear();
						s.boardQueue.clear();
						s.clientCount--;
						if (s.clientCount < 0) {
							s.clientCount = 0;
						}
						Log.e("SocketsManager", SERVER_PORT + " closed" +
							", socketClientsAmount " + s.clientCount);
						Logger.log(s.logger, SERVER_PORT + " was closed. Sockets n: " + s.clientCount);
					} else {
						Log.e("SocketsManager", "closed ex: slot is not running" +
							", socketClientsAmount " + s.clientCount);
					}
					slot.running = false;
					slot.readerThread.interrupt();
					slot.senderThread.interrupt();
				}
			}
	}

	public static byte[] takeBoardBytes(final SocketServerState s) {
		byte[] nArray = new byte[0];
		LinkedBlockingDeque q = s.boardQueue;
		if (q.size() > 0) {
			do {
				Byte b;
				try {
					b = (Byte) q.take();
				} catch (Exception ex) {
					String msg = "Error 3: " + SERVER_PORT + " failed dequeue board command " + ex.getMessage();
					Log.e("Accel >>>", msg);
					Logger.log(s.logger, msg);
					b = null;
				}
				byte value = b;
				nArray = Arrays.copyOf(nArray, nArray.length + 1);
				nArray[nArray.length - 1] = value;
			} while (q.size() > 0);
		}
		return nArray;
	}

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
				String format = SERVER_PORT + " Close server fail, " + e.getMessage();
				Log.e("SocketsManager", format);
				Logger.log(logger, format);
			}
		}
		this.serverSocket = null;
		for (ClientSlot clientSlot : this.slots) {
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
		String s;
		try {
			boardQueue.put(b);
		} catch (Exception ex) {
			s = "Error 1:" + SERVER_PORT + " failed enqueue board command " + ex.getMessage();
			Log.e("Accel >>>", s);
			Logger.log(logger, s);
		}
	}

	public final void enqueueBoardBytes(final byte[] bytes) {
		final int length = bytes.length;
		int i = 0;
		while (i < length) {
			final byte next = bytes[i];
			enqueueBoardCommand(Byte.valueOf(next));
			++i;
		}
	}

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

		final LiomConfigCommandHandler h = this.commandHandler;
		String fieldVal = "";
		if (isSet) {
			String paramValueStr;
			String propertyName;
			if (split.length == 3) {
				propertyName = split[1];
				paramValueStr = split[2];
			} else {
				propertyName = "";
				paramValueStr = "";
			}
			final ConfigKey fromName = ConfigKey.fromName(propertyName);
			ResultCode r = unknownProp;
			if (fromName != null) {
				if (fromName.valueType == Integer.class) {
					// Time properties are parsed by their handler from the raw text.
					final boolean isTime = fromName == firstTime || fromName == secondTime
							|| fromName == thirdTime || fromName == fourthTime;
					Integer v = !isTime ? ConfigUtils.parseInteger(paramValueStr) : null;
					r = ResultCode.BAD_VALUE;
					if (v != null || isTime) {
						final ResultCode badValue = r;
						final Integer min = fromName.min;
						if (min != null && v != null && v.intValue() < min.intValue()) {
							r = ResultCode.RANGE_ERROR;
						} else {
							r = success;
						}
						final Integer max = fromName.max;
						if (max != null && v != null && v.intValue() > max.intValue()) {
							r = ResultCode.RANGE_ERROR;
						}
						if (r == success) {
							final ConfigKey operatingMode = ConfigKey.SKIPPED;
							final String handlerName = fromName.handlerName;
							if (handlerName != null && !handlerName.equals("")) {
								try {
									final Method method = h.findHandlerMethod(fromName);
									if (method != null) {
										if (fromName != operatingMode && fromName != ConfigKey.MODE_OPTION) {
											if (!isTime) {
												r = (ResultCode) method.invoke(h, v);
											} else {
												v = (Integer) method.invoke(h, paramValueStr);
												if (v == null) {
													r = badValue;
												}
											}
										} else {
											v = (Integer) method.invoke(h, v);
										}
									} else {
										r = unknownError;
									}
								} catch (Exception ex) {
									LiomConfigCommandHandler.logError("EXC: " + ex.getMessage());
									r = unknownError;
								}
							}

							if (r == success) {
								final UserConfig config = h.config;
								final String fieldName = fromName.fieldName;
								try {
									if (fieldName != null) {
										config.getClass().getField(fieldName).set(config, v);
									}
									h.saveSetting(fromName, v);
									if (fromName.generatesFile) {
										if (fromName == ConfigKey.FIRST_FILE_PROP) {
											h.counter = 1;
										} else {
											h.counter++;
										}
										if (h.counter == ConfigKey.all().length - 1) {
											LiomConfigCommandHandler.logError("file generated " + h.writeConfigFile());
											if (config.ltm_debug > 0) {
												final TaggedHolder configSource = h.configSource;
												if (configSource != null) {
													configSource.writeDebugLog("FILE UPDATED FROM LTM CONFIG");
												}
											}
											for (ConfigKey fromName2 : ConfigKey.all()) {
												final String logValue = fromName2.fieldName;
												if (logValue != null && fromName2 != operatingMode) {
													final String txt = "" + config.getClass().getField(logValue).get(config);
													if (config.ltm_debug > 0) {
														final String message = logValue + " " + txt;
														final TaggedHolder configSource3 = h.configSource;
														if (configSource3 != null) {
															configSource3.writeDebugLog(message);
														}
													}
												}
											}
											h.counter = 0;
										}
									} else {
										LiomConfigCommandHandler.logError("prop " + fromName.name + " " + v);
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
			ResultCode result = unknownError;
			if (r != null) {
				result = r;
			}
			String withResponseName = StringUtil.appendAll(new StringBuilder().append(result.code).append(" set ")
					.append(propertyName).append(" "), paramValueStr, "\r");
			if (result != success) {
				LiomConfigCommandHandler.logError("ERROR: " + withResponseName);
			}
			this.enqueueBoardBytes(withResponseName.getBytes());
		} else if (command.equals("get")) {
			final UserConfig config2 = h.config;
			final ConfigKey fromName3 = ConfigKey.fromName(paramName);
			final ConfigKey reportKey = ConfigKey.STATUS_REPORT;
			ResultCode result = success;
			if (fromName3 != null) {
				try {
					final String fieldName2 = fromName3.fieldName;
					if (fromName3 != reportKey) {
						if (fromName3 == ConfigKey.VERSION) {
							fieldVal = "v7.01";
						} else if (fromName3 == ConfigKey.SETTINGS_CHANGE_PERMISSIONS) {
							fieldVal = "" + Settings.System.canWrite(h.context);
						} else if (fieldName2 != null) {
							fieldVal = "" + config2.getClass().getField(fieldName2).get(config2);
							if (fromName3 == firstTime || fromName3 == secondTime || fromName3 == thirdTime
									|| fromName3 == fourthTime) {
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
			final byte[] enqueueBytes = (!Arrays.asList(new ConfigKey[] { reportKey }).contains(fromName3)
					? CommandTable.concat(response, "\r") : response).getBytes();
			final ConfigKey requested = ConfigKey.fromName(paramName);
			enqueueBoardBytes(enqueueBytes);
			if (requested == reportKey) {
				enqueueBoardBytes((((LtmService) deps.service).statusString + "\r").getBytes());
			}
		}
	}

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
				String s = "Error 3: " + SERVER_PORT + " failed dequeue command " + e.getMessage();
				Log.e("Accel >>>", s);
				Logger.log(logger, s);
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
			boolean isMultipleSpace = current.length > 0 && current[current.length - 1] == (byte) 32;
			if (isSpace) {
				if (!isMultipleSpace && current.length != 0) {
					byte[] bytesCopyOf = Arrays.copyOf(current, current.length + 1);
					bytesCopyOf[bytesCopyOf.length - 1] = saveByte;
					commandBuffer = bytesCopyOf;
				}
			} else {
				byte[] bytesCopyOf1 = Arrays.copyOf(current, current.length + 1);
				bytesCopyOf1[bytesCopyOf1.length - 1] = saveByte;
				commandBuffer = bytesCopyOf1;
			}
			if (!isNewLine && !isReturn) {
				continue;
			}

			byte[] message = commandBuffer;
			if (message.length > 3) {
				StringBuilder paramBuffer = new StringBuilder();
				ResultCode commandErrorCode = ResultCode.SUCCESS;
				StringBuilder lineBuffer = new StringBuilder();
				try {
					int buffLen = message.length;
					String commandName = "";
					int commandState = 2;
					for (int index = 0; index < buffLen; index++) {
						byte currentByte = message[index];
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
						int nextState = CommandTable.nextState(commandState);
						if (nextState == 1) {
							// Reading the command word.
							if (separator) {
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
						} else if (nextState == 2) {
							// Reading the property name.
							if (separator) {
								String propertyName = paramBuffer.toString().trim();
								paramBuffer = new StringBuilder();
								boolean knownProperty = true;
								if (!propertyName.equals("ltm")) {
									String[] names = new String[0];
									for (ConfigKey key : ConfigKey.values()) {
										names = ConfigUtils.appendToArray(names, key.name);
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
						} else if (nextState == 3 && (byteIsNewLine || byteIsReturn)) {
							// Reading the property value.
							paramBuffer = new StringBuilder();
							commandState = 5;
						}
						if (byteIsNewLine || byteIsReturn) {
							int endState = CommandTable.nextState(commandState);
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

					int finalState = CommandTable.nextState(commandState);
					if (finalState == 4) {
						if (commandName.equals("test")) {
							enqueueBoardBytes((commandErrorCode.code + " " + lineBuffer + "\n").getBytes());
						} else {
							handleCommand(lineBuffer);
						}
					} else if (finalState == 5) {
						String s7 = commandErrorCode.code + " " + lineBuffer + "\n";
						byte[] error_bytes = s7.getBytes();
						Log.e("SocketsManager", "ERROR " + s7);
						enqueueBoardBytes(error_bytes);
					} else {
						Log.e("SocketsManager", "ERROR IN THE PARSING");
					}
				} catch (Exception e) {
					Log.e("SocketsManager", "EXC " + String.valueOf(e.getClass()) + " " + e.getMessage());
				}
			} else {
				byte[] removed = commandBuffer;
				Log.e("SocketsManager", "message removed " + ConfigUtils.bytesToText(removed.length, removed));
			}
			commandBuffer = new byte[0];
		}
	}
}
