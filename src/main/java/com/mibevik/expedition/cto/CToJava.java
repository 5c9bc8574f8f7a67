/*
 * Connects native diagnostic code to a Bluetooth link. Three blocking calls send an encoded
 * command and/or wait for a reply, then cut the payload out of the reply's hex text. getProtData
 * parses an incoming frame and builds the reply to hand back. The transfer methods share the
 * static BluetoothChatService.readData: each clears it, runs a worker thread, joins it, then reads
 * what the worker left there, so transfers are meant to run one at a time. Each sets a state code
 * through StdJni: 0 when a payload is returned and -14 when an empty array is returned.
 */
package com.mibevik.expedition.cto;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.main.DiagEnter;
import com.mibevik.expedition.ndk.StdJni;

import java.util.Locale;

import unnamed.ByteUtil;
import unnamed.CommandEncoder;
import unnamed.DataSendTask;
import unnamed.DiagProtocol;
import unnamed.Frame;
import unnamed.ReadStarter;
import unnamed.SignalLatch;
import unnamed.WriteTask;

public class CToJava{

	public static Boolean haveData = false;

    /**
     * Sends data encoded by CommandEncoder.encode and returns the reply payload, passing delaytime
     * on as the service's wait time; the payload starts at byte 7 with an overhead of 1, as worked
     * through in extractPayload.
     */
    static public byte[] WriteAndRead(byte[] data, int waitime, byte[] temp_data, int snot_use, int delaytime) {
		DiagProtocol.logDebug("---------->  1  <-----------");
		StdJni mStdJni = new StdJni();
		
		String result="";

		// 发送数据
		WriteTask wTask;
		Thread thread;
		  
		DiagProtocol.logVerbose("延迟时间为：   " +delaytime);
		
		DiagProtocol.logDebug("---------->  2  <-----------");

		DiagProtocol.logDebug("---------->  3  <-----------");
		byte[] bytes_data = CommandEncoder.encode(data);
		DiagProtocol.logDebug("---------->  4  <-----------");
		// Checked before any wait time is set or readData is cleared, so a link state other than 3
		// leaves the shared state untouched and returns null, not an empty array, with no state
		// code set.
		if(BluetoothChatService.getInstance().getState() != 3) {
			return null;
		}
		DiagProtocol.logDebug("---------->  5  <-----------");
		BluetoothChatService.getInstance().setWaitTime(delaytime);
		DiagProtocol.logDebug("---------->  6  <-----------");
		// With an empty encoding no transfer happens, result stays an empty string, and
		// extractPayload rejects it as shorter than 12 characters.
		if(bytes_data.length > 0){
			DiagProtocol.logDebug("---------->  7  <-----------");
			SignalLatch mSignalLatch = new SignalLatch();
			DiagProtocol.logDebug("---------->  8  <-----------");
			wTask = new WriteTask(mSignalLatch, bytes_data);
			// Cleared before the writer thread starts so that text left from an earlier exchange
			// cannot be taken as this reply.
			BluetoothChatService.readData="";
			DiagProtocol.logDebug("---------->  9  <-----------");
			thread = new Thread(wTask);
			thread.start();
			try {
				// The join makes the call blocking, so readData is read only after WriteTask has
				// run; an interrupt is ignored and readData is read as it stands.
				thread.join();
			} catch (InterruptedException e) {
			}
			result = BluetoothChatService.readData;
			DiagProtocol.logDebug("---------->  10  <-----------");
		}
		DiagProtocol.logDebug("---------->  11  <-----------");
		// A reply that does not match the sent bytes becomes null, which sends control to the -14
		// branch below.
		if(!DiagProtocol.verifyResponse(bytes_data, ByteUtil.hexToBytes(result))) {
			DiagProtocol.logDebug("---------->  12  <-----------");
			result = null;
		}

		DiagProtocol.logDebug("---------->  13  <-----------");

		byte ret[] = extractPayload(result, 7, 1);
		if( ret != null ){
			DiagProtocol.logDebug("---------->  16  <-----------");
			mStdJni.setStateCode(0);
			DiagProtocol.logDebug("---------->  20  <-----------");
		} else {
			DiagProtocol.logDebug("---------->  14  <-----------");
			mStdJni.setStateCode(-14);
			ret = new byte[0];
			DiagProtocol.logDebug("---------->  15  <-----------");
		}
		DiagProtocol.logDebug("---------->  21  <-----------");
		return ret;
	}

    //0x2701命令
	static public byte[] WriteAndRead2701(byte[] data, int waitime, byte[] temp_data, int snot_use, int delaytime) {
		// Same exchange as WriteAndRead, but encoded with encode2701, with no verifyResponse
		// check, and with the payload taken from byte 9 with an overhead of 3.
		StdJni mStdJni = new StdJni();
		
		String result="";
		
		byte[] bytes_data = CommandEncoder.encode2701(data);
        if(BluetoothChatService.getInstance().getState() != 3) {
            return null;
        }

        BluetoothChatService.getInstance().setWaitTime(delaytime);

        if(bytes_data.length > 0){

			SignalLatch mSignalLatch = new SignalLatch();

			// 发送数据
			WriteTask wTask;
			Thread thread;

			wTask = new WriteTask(mSignalLatch, bytes_data);
			BluetoothChatService.readData="";

			thread = new Thread(wTask);
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			result = BluetoothChatService.readData;
        }

		byte ret[] = extractPayload(result, 9, 3);
		if( ret != null ){
			mStdJni.setStateCode(0);
		} else {
			mStdJni.setStateCode(-14);
			ret = new byte[0];
		}
		return ret;
	}

	/**
	  *按等待时间接收数据
	  */
	static public byte[] ReceiveDataByTime(byte[] data, int waitime, int delaytime) {
		StdJni mStdJni = new StdJni();

		if(BluetoothChatService.getInstance().getState() != 3) {
			return null;
		}
		BluetoothChatService.getInstance().setWaitTime(delaytime);

		String query="";

		SignalLatch mSignalLatch = new SignalLatch();
		// Nothing is sent here: ReadStarter only waits for incoming data, and the text then goes
		// through the same 9/3 extraction as WriteAndRead2701.
		ReadStarter send = new ReadStarter(mSignalLatch);
		BluetoothChatService.readData="";
		Thread sendth;
		sendth = new Thread(send);
		sendth.start();
		try {
			sendth.join();
		} catch (InterruptedException e) {

		}
		query = BluetoothChatService.readData;

		byte ret[] = extractPayload(query, 9, 3);
		if( ret != null ){
			mStdJni.setStateCode(0);
		} else {
			mStdJni.setStateCode(-14);
			ret = new byte[0];
		}
		return ret;
	}

	static public void getGGPname(String s){
	}

	/**
	 * Characters 8 to 11 of the hex text (bytes 4 and 5) give a length, and overhead is subtracted
	 * from it; that many bytes are copied starting at byte offset. Example: if bytes 4 and 5
	 * decode to 10, with offset 9 and overhead 3, bytes 9 to 15 are returned, which needs a reply
	 * of at least 16 bytes. Returns null for null or short text, a negative length, hex that does
	 * not decode, or a payload running past the end.
	 */
	private static byte[] extractPayload(String hex, int offset, int overhead) {
		if (hex == null || hex.length() < 12) {
			return null;
		}
		int length = ByteUtil.hexToInt(hex.substring(8, 12)) - overhead;
		byte[] value = ByteUtil.hexToBytes(hex);
		if (length < 0 || value == null || offset + length > value.length) {
			return null;
		}
		byte[] ret = new byte[length];
		System.arraycopy(value, offset, ret, 0, length);
		return ret;
	}

	static public void notifyError(int code) {
	}

	// 根据当前国家代码取得语言编号
	static public int GetLocalLanguage() {
		Locale language = Locale.getDefault();
		return DiagProtocol.localeCode(language.getCountry());
	}
	
	/**
	 * Reads two length bytes covering the whole frame, a code byte, a type byte and then the
	 * payload. It returns the reply for the type, or null when no case matches. For example, a
	 * total length of 6 gives a 2-byte payload from data[4] and data[5], and later bytes are
	 * ignored. If the buffer holds 2 bytes or fewer, or the length field is below 4 or larger than
	 * the buffer, the Frame keeps its constructed values.
	 */
	static public byte[] getProtData(byte[] data){
		DiagProtocol.logWarning("CToJava------------>蓝牙反馈信息");
		byte[] ret= null;
		Frame frame = new Frame();
		int length = data.length;
		byte[] len = new byte[2];
	    
		if(length>2){
			len[0]=data[0];
			len[1]=data[1];
			int totalLength =ByteUtil.bytesToInt(len);
			if(totalLength >= 4 && length >= totalLength ){
				frame.code = data[2];
				frame.type=ByteUtil.byteToInt(data[3]);
				byte[] payload_data = new byte[totalLength-4];
				int index=0;
				for (int i = 4; i < totalLength; i++) {
					payload_data[index]=data[i];
					index++;
				}
				frame.payload=payload_data;
				}
		}
		int packageType=frame.type;
		DiagProtocol.logWarning("packageType="+packageType);
		switch(packageType){//判断发过来的包的类型
        case 5:
            DiagProtocol.logWarning("CToJava--------->case 5");
            ret=DiagProtocol.buildFrame(new byte[]{},frame);
            break;
        case 6:
            // The record is handed to parseDiagRecord before a one-byte zero reply is built.
            DiagProtocol.parseDiagRecord(frame);
            ret=DiagProtocol.buildFrame(new byte[]{0},frame);
            break;
        case(10):
            ret=DiagProtocol.buildFrame(new byte[]{},frame);
            break;
        case(26)://路径
            // The text is cut at the first "00", which can fall across two bytes: 0x40 0x05 gives
            // "4005" and then "4". The odd-length result is padded to "40" so that hexToAscii gets
            // whole bytes. The path is only logged.
            String pathHex = ByteUtil.bytesToHexString(frame.payload).split("00")[0];
            if(pathHex.length() % 2 == 1){
                pathHex += "0";
            }
            String path = ByteUtil.hexToAscii(pathHex);
            DiagProtocol.logDebug("path = " + path);
            ret=DiagProtocol.buildFrame(new byte[]{},frame);
            break;

		case 103://诊断进度
			// The first two payload bytes give the progress value. The rest becomes a string split
			// on the string form of one zero byte, and the first two pieces go to diagProgress, or
			// empty strings if fewer than two pieces result. Nothing is reported when the payload
			// is shorter than 2 bytes or no callback is registered.
			byte[] data103 = frame.payload;
			if(data103 != null && data103.length >= 2) {
				int progress103 = ByteUtil.bytesToInt(new byte[]{data103[0], data103[1]});
				DiagProtocol.logDebug("-------------> 103 progress:" + progress103);
				byte[] content103 = new byte[data103.length - 2];
				System.arraycopy(data103, 2, content103, 0, content103.length);
				DiagProtocol.logDebug("-------------> 103 content=" + ByteUtil.bytesToString(content103));
				String[] dataStreamContent = ByteUtil.bytesToString(content103).split(ByteUtil.bytesToString(new byte[1]));
				if(dataStreamContent != null && dataStreamContent.length > 1) {
					if(DiagEnter.getInstance().getDiagCallBack() != null) {
						DiagEnter.getInstance().getDiagCallBack().diagProgress(progress103, dataStreamContent[0], dataStreamContent[1], 1);
					}
				} else {
					if(DiagEnter.getInstance().getDiagCallBack() != null) {
						DiagEnter.getInstance().getDiagCallBack().diagProgress(progress103, "", "", 1);
					}
				}
			}
			// The reply echoes the first four bytes of the incoming frame followed by 0, so data
			// must hold at least four bytes here.
			byte[] buff103=new byte[5];
			System.arraycopy(data, 0, buff103, 0, buff103.length-1);
			buff103[4]=0;
			ret= buff103;
			break;

		case 104:
			// The whole frame goes to DataSendTask, which is started without waiting for it; the
			// reply is the first five bytes of data, zero-filled when data is shorter.
			DataSendTask sendTask = new DataSendTask(data);
			sendTask.start();
			byte[] buff104=new byte[5];
			System.arraycopy(data, 0, buff104, 0, Math.min(data.length, buff104.length));
			ret= buff104;
			break;
		}
		return ret;
	}
	
}
