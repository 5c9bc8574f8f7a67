/*
 * Static helpers for a framed diagnostic protocol: they check that a received buffer answers a
 * request, build outgoing frames, and parse reply payloads into strings or DiagInfoModel lists.
 * verifyResponse compares the sequence and command bytes of request and reply. parseDiagRecord
 * cuts hex text at zero bytes through splitNullTerminated. parseSystemList and parseSystemStates
 * move a byte cursor through nested system and fault records, with hasBytes checking every read.
 * Both add each system's fault count to the static DiagResultParser.faultCount, which grows with
 * every call and is never cleared here. The rest maps language codes, looks up resource ids by
 * reflection and wraps Android logging.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.renvenix.golo.inspection.model.DiagInfoModel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class DiagProtocol {

	public DiagProtocol() {
	}

	/**
	 * Reads the sequence from data[6] and the request code from data[7..8], so data needs at least
	 * 9 bytes. A reply passes only if it starts with 55 AA, has a positive length at bytes 4-5,
	 * holds enough bytes, repeats the sequence at byte 6 and carries a matching code at bytes 7-8.
	 * Every other branch leaves the result false.
	 */
	public static boolean verifyResponse(byte[] data, byte[] buffer) {

		byte requestCode[] = { data[7], data[8] };
		String requestHex = ByteUtil.bytesToHexString(requestCode);

		int sequence = ByteUtil.byteToInt(data[6]);

		String realHexTag = "";
		boolean retValue = false;
		if ((null != buffer) && (buffer.length > 0)) {
			if (buffer.length > 1) {
				realHexTag = ByteUtil.byteToHexString(buffer[0]);
				if (realHexTag.equalsIgnoreCase("55")) {
					if (buffer.length > 2) {
						String realHexTag1 = ByteUtil.byteToHexString(buffer[1]);
						if (realHexTag1.equalsIgnoreCase("aa")) {
							if (buffer.length > 6) {
								byte[] lengthBytes = { buffer[4], buffer[5] };
								int length = ByteUtil.bytesToInt(lengthBytes);
								if (length > 0) {
									// The length counts bytes from index 7 on, so a length of 2
									// needs at least 9 bytes. The second test keeps bytes 7 and 8
									// readable even when the length is 1.
									if (buffer.length >= 7 + length && buffer.length > 8) {
										if (sequence == ByteUtil.byteToInt(buffer[6])) {
											// a response code is the request code with a leading '6'
											byte[] b = { buffer[7], buffer[8] };
											String realHex = ByteUtil.bytesToHexString(b);
											// Only the first hex digit may differ: request 2105
											// matches reply 6105 but not 6106 or 7105.
											if ((realHex.substring(0, 1).equalsIgnoreCase("6"))
													&& (realHex.substring(1).equalsIgnoreCase(requestHex.substring(1)))) {
												retValue = true;
											}
										} else {
											retValue = false;
										}
									} else {
										retValue = false;
									}
								} else {
									retValue = false;
								}
							} else {
								retValue = false;
							}
						} else {
							retValue = false;
						}
					} else {
						retValue = false;
					}
				} else {
					retValue = false;
				}
			} else {
				retValue = false;
			}
		} else {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Case-insensitive mapping to an upper-case code. TW folds into HK and EG into AR. Unknown
	 * codes give EN, and a null argument throws NullPointerException.
	 */
	public static String normalizeLocale(String language) {
		String outLanguage = "EN";
		if (language.equalsIgnoreCase("CN")) {
			outLanguage = "CN";
		} else if (language.equalsIgnoreCase("JP")) {
			outLanguage = "JP";
		} else if (language.equalsIgnoreCase("DE")) {
			outLanguage = "DE";
		} else if (language.equalsIgnoreCase("HK") || language.equalsIgnoreCase("TW")) {
			outLanguage = "HK";
		} else if (language.equalsIgnoreCase("FR")) {
			outLanguage = "FR";
		} else if (language.equalsIgnoreCase("PT")) {
			outLanguage = "PT";
		} else if (language.equalsIgnoreCase("RU")) {
			outLanguage = "RU";
		} else if (language.equalsIgnoreCase("IT")) {
			outLanguage = "IT";
		} else if (language.equalsIgnoreCase("ES")) {
			outLanguage = "ES";
		} else if (language.equalsIgnoreCase("PL")) {
			outLanguage = "PL";
		} else if (language.equalsIgnoreCase("TR")) {
			outLanguage = "TR";
		} else if (language.equalsIgnoreCase("NL")) {
			outLanguage = "NL";
		} else if (language.equalsIgnoreCase("GR")) {
			outLanguage = "GR";
		} else if (language.equalsIgnoreCase("HU")) {
			outLanguage = "HU";
		} else if (language.equalsIgnoreCase("AR") || language.equalsIgnoreCase("EG")) {
			outLanguage = "AR";
		} else if (language.equalsIgnoreCase("DA")) {
			outLanguage = "DA";
		} else if (language.equalsIgnoreCase("FA")) {
			outLanguage = "FA";
		} else if (language.equalsIgnoreCase("KO")) {
			outLanguage = "KO";
		} else if (language.equalsIgnoreCase("FI")) {
			outLanguage = "FI";
		} else if (language.equalsIgnoreCase("SV")) {
			outLanguage = "SV";
		} else if (language.equalsIgnoreCase("CS")) {
			outLanguage = "CS";
		}
		return outLanguage;
	}

	/**
	 * Unknown codes give 0. AR, EG and KO, which normalizeLocale accepts, also fall through to 0
	 * here. The values 15-17 and 20 are never produced.
	 */
	public static int localeCode(String language) {
		int nation = 0;
		if (language.equalsIgnoreCase("CN")) {
			nation = 1;
		} else if (language.equalsIgnoreCase("JP")) {
			nation = 2;
		} else if (language.equalsIgnoreCase("DE")) {
			nation = 3;
		} else if (language.equalsIgnoreCase("HK") || language.equalsIgnoreCase("TW")) {
			nation = 4;
		} else if (language.equalsIgnoreCase("FR")) {
			nation = 5;
		} else if (language.equalsIgnoreCase("PT")) {
			nation = 6;
		} else if (language.equalsIgnoreCase("RU")) {
			nation = 7;
		} else if (language.equalsIgnoreCase("IT")) {
			nation = 8;
		} else if (language.equalsIgnoreCase("ES")) {
			nation = 9;
		} else if (language.equalsIgnoreCase("PL")) {
			nation = 10;
		} else if (language.equalsIgnoreCase("TR")) {
			nation = 11;
		} else if (language.equalsIgnoreCase("NL")) {
			nation = 12;
		} else if (language.equalsIgnoreCase("GR")) {
			nation = 13;
		} else if (language.equalsIgnoreCase("HU")) {
			nation = 14;
		} else if (language.equalsIgnoreCase("DA")) {
			nation = 18;
		} else if (language.equalsIgnoreCase("FA")) {
			nation = 19;
		} else if (language.equalsIgnoreCase("FI")) {
			nation = 21;
		} else if (language.equalsIgnoreCase("SV")) {
			nation = 22;
		} else if (language.equalsIgnoreCase("CS")) {
			nation = 23;
		}
		return nation;
	}

	/**
	 * Layout: bytes 0-1 come from ByteUtil.intToBytes of payload length + 4, then the frame code,
	 * then the frame type as one byte, then the payload. For example, a 3-byte payload gives a
	 * 7-byte array with length value 7.
	 */
	public static byte[] buildFrame(byte[] payload, Frame frame) {
		// A null payload is treated as empty, which gives a 4-byte frame holding only the header.
		if (payload == null)
			payload = new byte[0];
		byte code = frame.code;
		byte type = ByteUtil.intToByte(frame.type);
		byte[] length = ByteUtil.intToBytes(payload.length + 4);
		byte[] reply = new byte[payload.length + 4];
		reply[0] = length[0];
		reply[1] = length[1];
		reply[2] = code;
		reply[3] = type;
		for (int i = 0, j = 4; i < payload.length; j++, i++)
			reply[j] = payload[i];
		return reply;
	}

	/**
	 * Expects hex text with two characters per byte and scans it pair by pair, so only a
	 * byte-aligned "00" ends a field. Example: "41420043" ends field "4142" at i=2, and the final
	 * step appends "43", giving ["4142","43"]. "0041" gives ["---","41"]. A trailing "00" adds no
	 * empty field, because split drops trailing empties. Null or empty input gives an empty array.
	 */
	public static String[] splitNullTerminated(String dataStr) {
		String[] typeArray = null;
		if (dataStr != null && dataStr.length() > 0) {
			StringBuffer tempSbf = new StringBuffer();
			int fromIndex = 0, strLength = dataStr.length();
			for (int i = 0; i < strLength / 2; i++) {
				String hexString = dataStr.substring(i * 2, i * 2 + 2);
				if (hexString.equalsIgnoreCase("00")) {
					String typeString = dataStr.substring(fromIndex, 2 * i);
					// Empty fields are stored as "---" so that they survive the space join and
					// split below. Without the marker, adjacent separators would shift the field
					// positions.
					if (typeString == null || typeString.length() <= 0) {
						typeString = "---";
					}
					tempSbf.append(typeString);
					fromIndex = (i + 1) * 2;
					tempSbf.append(" ");
				}
				// The text after the last zero pair is appended only on the final pair, so an odd
				// trailing character is kept too.
				if (i == strLength / 2 - 1) {
					tempSbf.append(dataStr.substring(fromIndex));
				}
			}
			typeArray = tempSbf.toString().split(" ");
		}
		if (typeArray == null) {
			typeArray = new String[0];
		}
		return typeArray;
	}

	/**
	 * Returns three slots: [0] is payload byte 0 as a decimal string, and [1] and [2] are a field
	 * pair from the remaining bytes, cut at zero bytes and passed through ByteUtil.hexToAscii.
	 * Example: bytes 05 41 00 42 give "5" plus the values for "41" and "42". An empty payload
	 * leaves all three slots null, and a single byte leaves [1] and [2] null.
	 */
	public static String[] parseDiagRecord(Frame receiveFrame) {
		byte[] data = receiveFrame.payload;
		String[] recordData = new String[3];
		int payloadLength = data.length;
		if (payloadLength > 0) {
			int type = ByteUtil.byteToInt(data[0]);
			recordData[0] = String.valueOf(type);
			byte[] payload = new byte[payloadLength - 1];
			for (int i = 0; i < payloadLength - 1; i++) {
				payload[i] = data[i + 1];
			}
			if (payload.length > 0) {
				String en = ByteUtil.bytesToHexString(payload);
				String[] hex = splitNullTerminated(en);
				// Steps two fields at a time. With several pairs, each pair overwrites the last,
				// so only the last complete pair is kept. An odd final field is ignored.
				for (int i = 0; i + 1 < hex.length; i++, i++) {
					// "---" marks a field that was empty in the payload, and it becomes an empty
					// string.
					if (hex[i].equalsIgnoreCase("---")) {
						recordData[1] = "";
					} else {
						recordData[1] = ByteUtil.hexToAscii(hex[i]);
					}
					if (hex[i + 1].equalsIgnoreCase("---")) {
						recordData[2] = "";
					} else {
						recordData[2] = ByteUtil.hexToAscii(hex[i + 1]);
					}
					logDebug("case 6 diaglog: " + recordData[2] + " ,type: " + type);
				}
			}
		}
		return recordData;
	}

	/**
	 * Layout: a 2-byte system count, then per system a 4-byte ID, a 1-byte type and a 2-byte fault
	 * count. Per fault come a 4-byte ID, a 4-byte state, a 2-byte string length and that many
	 * string bytes. For example, one system with no faults needs 2+4+1+2 = 9 bytes. Truncated data
	 * returns the systems finished so far and drops the system being read.
	 */
	public static ArrayList parseSystemList(byte[] data) {
		int i = 0;
		int fault_Length = 0;
		int faultCount = 0;
		int systemNumber = 0;
		byte[] fault_id = null;
		byte[] faultState = null;
		byte[] stringLentgh = null;
		byte[] id_all = null;
		byte[] systemType_all = null;
		byte[] systemNumber_all = null;
		byte[] string_id_all = null;
		logDebug("------------>全部数据:" + ByteUtil.bytesToHexString(data));
		ArrayList systemList = new ArrayList();
		if (!hasBytes(data, 0, 2)) {
			return systemList;
		}
		byte[] bt = { data[0], data[1] };
		int a1 = bt[0];
		int a2 = bt[1];
		logDebug("------------> a1:" + a1 + "  -->a2:" + a2);
		systemNumber_all = bt;
		systemNumber = ByteUtil.bytesToInt(systemNumber_all);
		int beginIndex = systemNumber_all.length;
		logDebug("------------> 系统数量:" + systemNumber + "  -->begin:" + beginIndex);

		for (int j = 0; j < systemNumber; j++) {
			DiagInfoModel diagInfoModel = new DiagInfoModel();
			// Checks the 7 fixed bytes (ID, type, fault count) at once, so the three reads below
			// cannot overrun.
			if (!hasBytes(data, beginIndex, 4 + 1 + 2)) {
				return systemList;
			}
			logDebug("------------ 系统ID -->begin:" + beginIndex);
			id_all = new byte[4];
			System.arraycopy(data, beginIndex, id_all, 0, id_all.length);
			beginIndex += id_all.length;
			diagInfoModel.setSysID(id_all);
			logDebug("------------ 系统ID -->end:" + beginIndex);

			systemType_all = new byte[1];
			systemType_all[0] = data[beginIndex];
			beginIndex += systemType_all.length;
			diagInfoModel.setSysType(systemType_all[0]);
			logDebug("------------ 系统类型 -->end:" + beginIndex);

			fault_Length = 2;
			byte[] faull_num = new byte[fault_Length];
			System.arraycopy(data, beginIndex, faull_num, 0, faull_num.length);
			faultCount = ByteUtil.bytesToInt(faull_num);
			beginIndex += faull_num.length;
			diagInfoModel.setFaultNumber(faull_num);
			// The shared total is raised before the faults are read, so it still includes the
			// faults of a system that truncation later drops.
			DiagResultParser.faultCount += faultCount;
			logDebug("------------> 故障码数量:" + faultCount + "  -->begin:" + beginIndex);

			for (i = 0; i < faultCount; i++) {
				// Checks the 10 fixed bytes of one fault. The string that follows is checked
				// separately because its length comes from the data.
				if (!hasBytes(data, beginIndex, 4 + 4 + 2)) {
					return systemList;
				}
				fault_id = new byte[4];
				System.arraycopy(data, beginIndex, fault_id, 0, fault_id.length);
				beginIndex += fault_id.length;
				logDebug("------------ 故障码ID :" + ByteUtil.bytesToHexString(fault_id));
				diagInfoModel.addFaultID(fault_id);
				logDebug("------------ 故障码ID -->end:" + beginIndex);

				faultState = new byte[4];
				System.arraycopy(data, beginIndex, faultState, 0, faultState.length);
				beginIndex += faultState.length;
				diagInfoModel.addfaultState(faultState);
				logDebug("------------ 故障码状态 -->end:" + beginIndex);

				stringLentgh = new byte[2];
				System.arraycopy(data, beginIndex, stringLentgh, 0, stringLentgh.length);
				beginIndex += stringLentgh.length;
				diagInfoModel.addFaultLength(stringLentgh);
				logDebug("------------ 字符串长度 -->end:" + beginIndex);
				logDebug("------------ 字符串16进制 :" + ByteUtil.bytesToHexString(stringLentgh));

				int string_length = ByteUtil.bytesToInt(stringLentgh);
				logDebug("------------ 字符串长度 :" + string_length);
				if (!hasBytes(data, beginIndex, string_length)) {
					return systemList;
				}
				string_id_all = new byte[string_length];
				System.arraycopy(data, beginIndex, string_id_all, 0, string_id_all.length);
				beginIndex += string_id_all.length;
				diagInfoModel.addFaultStr(string_id_all);
				logDebug("------------ 字符串 -->end:" + beginIndex);
			}
			systemList.add(diagInfoModel);
		}
		return systemList;
	}

	/**
	 * Returns the absolute path of the first entry, in listFiles order, whose lower-cased name
	 * contains str + ".ggp", or "" if none matches. Because this is a contains test,
	 * "xabc.ggp.bak" matches str "abc". If the path is not a readable directory, listFiles returns
	 * null and the loop throws.
	 */
	public static String findGgpFile(String filePath, String str) {
		String ggpPath = "";
		File fileDir = new File(filePath);
		File[] files = fileDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			if (fileName.toLowerCase().contains(str.toLowerCase() + ".ggp")) {
				ggpPath = files[i].getAbsolutePath();
				break;
			}
		}
		return ggpPath;
	}

	/**
	 * Like parseSystemList, but with an 11-byte header whose bytes 9-10 hold the system count.
	 * Each system has a 1-byte state after its type, and each fault has a 1-byte current state
	 * after its 4-byte state. Truncation keeps only the finished systems.
	 */
	public static ArrayList parseSystemStates(byte[] data) {
		int i = 0;
		int fault_Length = 0;
		int faultCount = 0;
		int systemNumber = 0;
		byte currentState = 0;
		byte[] fault_id = null;
		byte[] faultState = null;
		byte[] stringLentgh = null;
		byte[] id_all = null;
		byte[] systemType_all = null;
		byte[] systemNumber_all = null;
		byte[] string_id_all = null;
		logDebug("------------>全部数据:" + ByteUtil.bytesToHexString(data));
		ArrayList systemList = new ArrayList();
		if (!hasBytes(data, 0, 11)) {
			return systemList;
		}
		int a1 = data[0];
		int a2 = data[1];
		logDebug("------------> a1:" + a1 + "  -->a2:" + a2);
		byte[] bt = { data[9], data[10] };
		systemNumber_all = bt;
		systemNumber = ByteUtil.bytesToInt(systemNumber_all);
		int beginIndex = systemNumber_all.length;
		// Records start at 11: the 2 count bytes plus the 9 header bytes before them.
		beginIndex += 9;
		logDebug("------------> 系统数量:" + systemNumber + "  -->begin:" + beginIndex);
		for (int j = 0; j < systemNumber; j++) {
			DiagInfoModel diagInfoModel = new DiagInfoModel();
			// Checks 8 fixed bytes: ID 4, type 1, state 1, fault count 2.
			if (!hasBytes(data, beginIndex, 4 + 1 + 1 + 2)) {
				return systemList;
			}

			logDebug("------------ 系统ID -->begin:" + beginIndex);
			id_all = new byte[4];
			System.arraycopy(data, beginIndex, id_all, 0, id_all.length);
			beginIndex += id_all.length;
			diagInfoModel.setSysID(id_all);
			logDebug("------------ 系统ID -->end:" + beginIndex);

			systemType_all = new byte[1];
			systemType_all[0] = data[beginIndex];
			beginIndex += systemType_all.length;
			diagInfoModel.setSysType(systemType_all[0]);
			logDebug("------------ 系统类型 -->end:" + beginIndex);

			currentState = data[beginIndex];
			// Advances by systemType_all.length, which is 1, the width of the state byte.
			beginIndex += systemType_all.length;
			diagInfoModel.setSysState(currentState);
			fault_Length = 2;
			byte[] faull_num = new byte[fault_Length];
			System.arraycopy(data, beginIndex, faull_num, 0, faull_num.length);
			faultCount = ByteUtil.bytesToInt(faull_num);
			beginIndex += faull_num.length;
			diagInfoModel.setFaultNumber(faull_num);
			DiagResultParser.faultCount += faultCount;
			logDebug("------------> 故障码数量:" + faultCount + "  -->begin:" + beginIndex);

			// A system without faults is kept, and the systems after it are still read.
			if (faultCount == 0) {
				systemList.add(diagInfoModel);
				continue;
			}

			for (i = 0; i < faultCount; i++) {
				// Checks 11 fixed bytes per fault: ID 4, state 4, current state 1, string length
				// 2.
				if (!hasBytes(data, beginIndex, 4 + 4 + 1 + 2)) {
					return systemList;
				}
				fault_id = new byte[4];
				System.arraycopy(data, beginIndex, fault_id, 0, fault_id.length);
				beginIndex += fault_id.length;
				logDebug("------------ 故障码ID :" + ByteUtil.bytesToHexString(fault_id));
				diagInfoModel.addFaultID(fault_id);
				logDebug("------------ 故障码ID -->end:" + beginIndex);

				faultState = new byte[4];
				System.arraycopy(data, beginIndex, faultState, 0, faultState.length);
				beginIndex += faultState.length;
				diagInfoModel.addfaultState(faultState);
				logDebug("------------ 故障码状态 -->end:" + beginIndex);

				currentState = data[beginIndex];
				beginIndex += 1;
				diagInfoModel.addFaultCurrentState(currentState);

				stringLentgh = new byte[2];
				System.arraycopy(data, beginIndex, stringLentgh, 0, stringLentgh.length);
				beginIndex += stringLentgh.length;
				diagInfoModel.addFaultLength(stringLentgh);
				logDebug("------------ 字符串长度 -->end:" + beginIndex);
				logDebug("------------ 字符串16进制 :" + ByteUtil.bytesToHexString(stringLentgh));

				int string_length = ByteUtil.bytesToInt(stringLentgh);
				logDebug("------------ 字符串长度 :" + string_length);
				if (!hasBytes(data, beginIndex, string_length)) {
					return systemList;
				}
				string_id_all = new byte[string_length];
				System.arraycopy(data, beginIndex, string_id_all, 0, string_id_all.length);
				beginIndex += string_id_all.length;
				diagInfoModel.addFaultStr(string_id_all);
				logDebug("------------ 字符串 -->end:" + beginIndex);
			}

			systemList.add(diagInfoModel);
		}
		return systemList;
	}

	/**
	 * Loads the R class of the context's package and picks the nested class whose name after '$'
	 * equals typeName (for "R$drawable" that is "drawable"). It then reads the public static int
	 * field fieldName. It returns 0 when the class, type or field is missing or when any of the
	 * listed reflection exceptions occurs.
	 */
	public static int getResourceId(Context context, String typeName, String fieldName) {
		Class tempClass = null;
		String packageName = context.getPackageName();
		try {
			tempClass = Class.forName(packageName + ".R");
			Class[] clazz = tempClass.getClasses();
			Class desireClass = null;
			for (int i = 0; i < clazz.length; i++) {
				Class temp = clazz[i];
				String nestedType = temp.getName().split("\\$")[1];
				if (nestedType.equals(typeName)) {
					desireClass = temp;
					break;
				}
			}
			if (desireClass != null) {
				Field desireField = desireClass.getField(fieldName);
				return desireField.getInt(desireClass);
			}
		} catch (ClassNotFoundException | IllegalArgumentException | SecurityException | IllegalAccessException
				| NoSuchFieldException e) {
		}
		return 0;
	}

	public static boolean isNullOrEmpty(String value) {
		// The literal text "null", in any case, also counts as empty.
		return ((value == null) || (value.equalsIgnoreCase("null")) || value.length() <= 0);
	}

	private static boolean hasBytes(byte[] data, int offset, int count) {
		// Compares data.length - offset with count instead of adding offset + count, so large
		// counts cannot overflow. Example: length 10, offset 4, count 7 gives 6 < 7, which is
		// false.
		return data != null && offset >= 0 && count >= 0 && data.length - offset >= count;
	}

	/**
	 * Returns 1 when the serial starts with one of four fixed five-digit prefixes, and 0
	 * otherwise. A null serial throws.
	 */
	public static int matchSerialPrefix(String serial) {
		if (serial.startsWith("96689")
				|| serial.startsWith("96749")
				|| serial.startsWith("96989")
				|| serial.startsWith("96959")) {
			return 1;
		}
		return 0;
	}

	/**
	 * All four log helpers write through android.util.Log under one shared tag, at the debug,
	 * verbose, warning and info levels.
	 */
	public static void logDebug(String debugLog) {
		Log.d("weige", debugLog);
	}

	public static void logVerbose(String debugLog) {
		Log.v("weige", debugLog);
	}

	public static void logWarning(String debugLog) {
		Log.w("weige", debugLog);
	}

	public static void logInfo(String debugLog) {
		Log.i("weige", debugLog);
	}

}
