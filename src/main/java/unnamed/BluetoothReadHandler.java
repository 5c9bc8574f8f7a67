/*
 * Reads the shared Bluetooth input stream on its own looper and assembles replies framed as 0x55
 * 0xAA plus a length field. Bytes are accumulated in pendingBytes across messages until the frame
 * length held in BluetoothChatService.totalLength is reached. The finished frame is published as
 * hex in BluetoothChatService.readData, along with readEnd, the timer cancel and the latch signal.
 * Mode-setting replies are then acted on while keep-alive is on. Each handled message ends by
 * posting message 0 to the service's read handler, so reads loop until the handler is quit or
 * gone.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.main.DiagEnter;

import java.io.IOException;
import java.util.Arrays;

public final class BluetoothReadHandler extends Handler {
	private boolean paused = false;
	private int bytesRead;
	/**
	 * Holds at most 1024 bytes per stream read, and is replaced with a fresh array after each
	 * pass.
	 */
	private byte[] readBuffer = new byte[1024];
	/**
	 * Carries bytes not yet consumed by a complete frame from one message to the next.
	 */
	private byte[] pendingBytes = new byte[0];
	private BluetoothChatService service;

	public BluetoothReadHandler(BluetoothChatService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		try {
			// Returning here also skips the re-post at the end of the method, so the read loop
			// stops.
			if (BluetoothChatService.inputStream == null) {
				DiagProtocol.logInfo("---------------->  inputStream == null");
				service.quit();
				return;
			}
			// A reply that an earlier read already holds in full, by the length rule below, is
			// handled before reading again.
			boolean held = pendingBytes.length >= 6 && pendingBytes[0] == 0x55 && pendingBytes[1] == (byte) 0xAA
					&& pendingBytes.length >= (BluetoothChatService.totalLength == 7
							? 7 + ByteUtil.bytesToInt(new byte[] { pendingBytes[4], pendingBytes[5] })
							: BluetoothChatService.totalLength);
			// When a full frame is already pending, no blocking read is made; data becomes empty
			// and the merge leaves pendingBytes unchanged.
			bytesRead = held ? 0 : BluetoothChatService.inputStream.read(readBuffer);
			// A negative count means end of stream; throwing routes it to the same shutdown path
			// as a read failure.
			if (bytesRead < 0) {
				throw new IOException("end of stream");
			}
			final byte[] data = new byte[bytesRead];
			System.arraycopy(readBuffer, 0, data, 0, bytesRead);
			DiagProtocol
					.logInfo("---------------->222 bluetoothchatservice  读取到了数据:"
							+ ByteUtil.bytesToHex(data));
			if (pendingBytes != null && pendingBytes.length > 0) {
				final byte[] merged = BluetoothChatService.getMergeBytes(
						pendingBytes, data);
				pendingBytes = merged;
			} else {
				pendingBytes = data;
			}
			String dataHex = ByteUtil.bytesToHex(pendingBytes);
			// skip anything received before the frame header
			int start=dataHex.indexOf("55aaf8f0");
			// Trims only when the header is found past the start; if it is absent (index -1) or
			// already first, nothing changes.
			if(dataHex.length()>8&&start>0){
				dataHex=dataHex.substring(start);
				pendingBytes=ByteUtil.hexToBytes(dataHex);
			}
			// receivedLength is the byte count, which is half the hex length.
			if ((BluetoothChatService.receivedLength = dataHex.length() / 2) > 0) {
				if (dataHex.substring(0, 2).equalsIgnoreCase("55")) {
					if (BluetoothChatService.receivedLength >= 2
							&& dataHex.substring(2, 4)
									.equalsIgnoreCase("aa")
							&& BluetoothChatService.receivedLength >= 6) {
						// Hex characters 8 to 12 are bytes 4 and 5, the payload length field.
						BluetoothChatService.length = ByteUtil
								.hexToInt(dataHex.substring(8, 12));
						// The value 7 marks a frame not yet sized, so the length is added once per
						// frame. For example, a length field of 3 gives 10 bytes.
						if (BluetoothChatService.totalLength == 7) {
							BluetoothChatService.totalLength += BluetoothChatService.length;
						}
						// With totalLength 10, readData is the first 20 hex characters of
						// pendingBytes.
						if (BluetoothChatService.receivedLength >= BluetoothChatService.totalLength) {
							BluetoothChatService.readData = ByteUtil
									.bytesToHex(pendingBytes).substring(0,
											BluetoothChatService.totalLength * 2);
							DiagProtocol.logDebug("------------->222 接收到的完整指令:"
									+ BluetoothChatService.readData);
							// Resetting to 7 lets the next frame be sized from its own header.
							BluetoothChatService.totalLength = 7;
							BluetoothChatService.length = 0;
							BluetoothChatService.receivedLength = 0;
							// Bytes after this frame start the next one and are kept for it.
							pendingBytes = Arrays.copyOfRange(pendingBytes,
									BluetoothChatService.readData.length() / 2, pendingBytes.length);
							BluetoothChatService.readEnd = true;
							if (BluetoothChatService.timer != null) {
								BluetoothChatService.timer.cancel();
							}
							if (BluetoothChatService.replyLatch != null) {
								BluetoothChatService.replyLatch.signal();
							}
							DiagProtocol
									.logWarning("-----------> 是否可以开始解析数据流:false");
							final byte[] mergedData = ByteUtil
									.hexToBytes(BluetoothChatService.readData);
							BluetoothChatService.parseDpuVersion(service, mergedData);
							if (BluetoothChatService.isKeepAlive(service)) {
								// Bytes 7 and 8 equal to 0x61 0x09 select the mode-setting reply,
								// and byte 9 carries its result.
								if (mergedData.length > 9
										&& mergedData[7] == (byte) 0x61
										&& mergedData[8] == (byte) 0x09) {
									DiagProtocol
											.logInfo("-----------> 接头模式设置回复 <----------");
									if (mergedData.length > 10
											&& mergedData[9] == (byte) 1) {
										DiagProtocol
												.logInfo("-----------> 模式设置成功 <----------");
										BluetoothChatService.disableKeepAlive(service, false);
										try {
											// Blocks this looper thread for 3 seconds, so no reads
											// happen meanwhile.
											Thread.sleep(3000);
										} catch (InterruptedException e) {
										}
										if (DiagEnter.getInstance().getContext() != null) {
											DiagCommandSender
													.getInstance(DiagEnter.getInstance().getContext())
													.sendFrame(
															DiagCommandSender.statusCommand);
										}
										DiagCommandSender.retryCount=DiagCommandSender.retryCount+1;
										BluetoothChatService.stopTimerThread(service);
										BluetoothChatService.notifyConnectionLost(service);
									} else if ((mergedData.length <= 10 || mergedData[9] != 7)
											&& mergedData.length > 10 && mergedData[9] != 1) {
										DiagProtocol
												.logInfo("-----------> 模式设置失败, 重发 <----------");
										if (DiagEnter.getInstance().getContext() != null) {
											DiagCommandSender
													.getInstance(DiagEnter.getInstance().getContext())
													.sendFrame(
															DiagCommandSender.diagnoseModeCommand);
										}
									}
								} 
							}
						}
					}
				} else {
					// A first byte other than 0x55 only resets the count and buffer, while
					// pendingBytes is left as it is.
					BluetoothChatService.receivedLength = 0;
					readBuffer = new byte[1024];
				}
			}
			readBuffer = new byte[1024];
		} catch (IOException e1) {
			// Any failure during shutdown is swallowed, so the re-post below still runs.
			try {
				DiagProtocol.logInfo("------> ReadHandlerThread  Exception <--");
				BluetoothChatService.disableKeepAlive(service, false);
				// The read thread stops; the socket is left to the next connection, which may
				// already be opening and must not be closed from here.
				service.quit();
			} catch (Exception e) {
			}
		}
		// The handler is fetched afresh, so after a quit it may be null, and then the loop ends.
		if (BluetoothChatService.getReadHandler(service) != null) {
			BluetoothChatService.getReadHandler(service)
					.sendEmptyMessage(0);
		}
	}
}
