/*
 * Turns one diagnosis result buffer into a JSON report for the diagnosis callback, then sends
 * follow-up commands to the device. parseDiagnoseResult reads the mode from DiagEnter. Mode 2
 * hands the buffer to parseClearFaults, while modes 0 and 1 split it into two typed frames that
 * feed parseFaultSystems and parseDataStreams. Each parser copies a GGP text library into a
 * private app directory, opens it through SearchId, looks up text for system, fault, state and
 * data stream IDs, and closes it again. toJson flattens the resulting lists into one string, and
 * parse failures go to DiagEnter.diagFailed instead of the callback.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.renvenix.dbs.SearchId;
import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.main.DiagEnter;
import com.renvenix.golo.inspection.model.DataStreamModel;
import com.renvenix.golo.inspection.model.DiagInfoModel;
import com.renvenix.golo.inspection.model.FaultBean;
import com.renvenix.golo.inspection.model.FaultModel;
import com.renvenix.golo.inspection.model.FaultSysBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the Context used for string and raw resources and for the private obdfile
 * and sgmfile directories. All work starts in parseDiagnoseResult, and the other methods are its
 * helpers.
 */
public final class DiagResultParser {
	/** 当前上下文 */
	private Context context;
	/**
	 * 诊断结果解析类
	 */
	private static DiagResultParser instance;

	/**
	 * Set to 0 at the start of each parseDiagnoseResult call and read by toJson as the fSize
	 * field. Because it is public and static, every caller shares this one value.
	 */
	public static int faultCount = 0;

	/**
	 * Creates the instance lazily. The Context passed on the first call is kept for good and later
	 * arguments are ignored, so the first caller decides which Context supplies resources and
	 * private directories.
	 */
	public static DiagResultParser getInstance(Context context) {
		if (instance == null) {
			instance = new DiagResultParser(context);
		}
		return instance;
	}

	private DiagResultParser(Context context) {
		this.context = context;
	}

	/** 动力总成 */
	private static List powertrainCodes = new ArrayList();
	/** 油气控制 */
	private static List fuelMeteringCodes = new ArrayList();
	/** 点火系统 */
	private static List ignitionCodes = new ArrayList();
	/** 辅助排放 */
	private static List auxiliaryEmissionCodes = new ArrayList();
	/** 车速及怠速 */
	private static List vehicleSpeedCodes = new ArrayList();
	/** 网络 */
	private static List networkCodes = new ArrayList();
	static {

		// Prefix tables used to sort codes of the all-FF system into categories. The lists are
		// tried in the order powertrain, fuel metering, ignition, auxiliary emission, vehicle
		// speed, network, and the first list with any match wins. For example, "P2300" misses
		// every powertrain entry and lands in fuel metering through "P23".
		powertrainCodes.add("P00");
		powertrainCodes.add("P01");
		powertrainCodes.add("P02");
		powertrainCodes.add("P20");
		powertrainCodes.add("P21");
		powertrainCodes.add("P22");
		powertrainCodes.add("P2A");
		powertrainCodes.add("P30");
		powertrainCodes.add("P31");
		powertrainCodes.add("P32");

		fuelMeteringCodes.add("P03");
		fuelMeteringCodes.add("P23");
		fuelMeteringCodes.add("P33");

		ignitionCodes.add("P04");
		ignitionCodes.add("P24");

		auxiliaryEmissionCodes.add("P05");

		vehicleSpeedCodes.add("P06");
		vehicleSpeedCodes.add("P26");

		// Only U followed by 1 to 4 is listed, so a code such as "U0100" matches no entry here and
		// ends up in the other category.
		networkCodes.add("U1");
		networkCodes.add("U2");
		networkCodes.add("U3");
		networkCodes.add("U4");
	}

	/**
	 * 解析诊断结果SDK
	 * 
	 * @param buffer
	 */
	public final void parseDiagnoseResult(byte[] buffer) {
		// Both lists start empty, so a mode other than 0, 1 or 2, or frames of neither type 1 nor
		// type 3, still reach the callback with an empty report. Exceptions from any parser, and
		// from toJson, land in the catch blocks below and become a diagFailed call with code 12.
		try {
			ArrayList faultList = new ArrayList();
			ArrayList datastreamList = new ArrayList();
			// Reset before parsing so toJson reports this run's value and not one left from an
			// earlier call.
			faultCount = 0;
			// mode 2: clear faults
			if (DiagEnter.getInstance().getDiagModel().getMode() == 2) {
				// In clear mode the whole buffer goes to parseClearFaults, which reads its own
				// header. It can return null, and toJson then writes an empty faults array.
				faultList = parseClearFaults(buffer);
			} else if (DiagEnter.getInstance().getDiagModel().getMode() == 0
					|| DiagEnter.getInstance().getDiagModel().getMode() == 1) {
				// Byte 6 is the first frame's type, bytes 7-8 its length, and its body starts at
				// 9. Next come the second frame's type byte, two length bytes and its body. With a
				// 5-byte first frame, the body fills 9..13, the second type sits at 14, its length
				// at 15-16, and its body starts at 17.
				byte fType = buffer[6];
				byte[] pFrame = new byte[ByteUtil.bytesToInt(new byte[] { buffer[7],
						buffer[8] })];
				// If a length field points past the end of the buffer, arraycopy throws an index
				// exception, and the handlers below report it as an analysis error.
				System.arraycopy(buffer, 9, pFrame, 0, pFrame.length);
				byte dType = buffer[9 + pFrame.length];
				byte[] dFrame = new byte[ByteUtil
						.bytesToInt(new byte[] { buffer[9 + pFrame.length + 1],
								buffer[9 + pFrame.length + 2] })];
				System.arraycopy(buffer, 9 + pFrame.length + 3, dFrame, 0,
						dFrame.length);
				// frame type 1: fault codes, frame type 3: data streams
				if (fType == 1) {
					// The first frame takes precedence. When its type is 1, the second frame is
					// never checked for faults, so faults come from at most one frame. An empty
					// frame leaves the list empty without calling the parser.
					if (pFrame.length > 0)
						faultList = parseFaultSystems(pFrame);
				} else if (dType == 1) {
					if (dFrame.length > 0)
						faultList = parseFaultSystems(dFrame);
				}
				// Data streams are chosen separately from faults, so a first frame of type 1 with
				// a second frame of type 3 yields both faults and data streams from one buffer.
				if (fType == 3) {
					if (pFrame.length > 0)
						datastreamList = parseDataStreams(pFrame);
				} else if (dType == 3) {
					if (dFrame.length > 0)
						datastreamList = parseDataStreams(dFrame);
				}
			}
			// The callback runs only when one is registered, the user has not cancelled and a
			// Context is present. Otherwise the parsed lists are discarded, but the service is
			// still stopped below.
			if (DiagEnter.getInstance().getDiagCallBack() != null
					&& !DiagEnter.getInstance().getUserCancel()
					&& DiagEnter.getInstance().getContext() != null) {
				DiagEnter.getInstance().setUserCancel(false);
				// The mode is read again and passed along with the JSON string. toJson returns
				// null on a JSONException, and that null is what the callback then receives.
				DiagEnter.getInstance()
						.getDiagCallBack()
						.diagSuccess(
								DiagEnter.getInstance().getDiagModel().getMode(), toJson(faultList, datastreamList));
			}
			// Stops DiagnoseService whether or not the callback ran, as long as a Context is still
			// available.
			if (DiagEnter.getInstance().getContext() != null) {
				DiagEnter
						.getInstance()
						.getContext()
						.stopService(
								new Intent(DiagEnter.getInstance().getContext(),
										DiagnoseService.class));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Raised by the offset arithmetic above or by the frame parsers when a length or count
			// runs past the buffer. It is caught before its superclass so it gets its own log
			// line, and all three handlers report the same diag_analysis_error text with code 12.
			DiagProtocol
					.logDebug("----------> parser ArrayIndexOutOfBoundsException");
			if (DiagEnter.getInstance().getContext() != null) {
				DiagEnter.getInstance().diagFailed(
						DiagEnter.getInstance().getContext()
								.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "diag_analysis_error")),
						12);
			}
		} catch (IndexOutOfBoundsException e) {
			// Covers index errors from lists as well, such as getFaultStates().get(j) when a
			// system has fewer states than fault IDs.
			DiagProtocol
					.logDebug("----------> parser IndexOutOfBoundsException");
			if (DiagEnter.getInstance().getContext() != null) {
				DiagEnter.getInstance().diagFailed(
						DiagEnter.getInstance().getContext()
								.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "diag_analysis_error")),
						12);
			}
		} catch (Exception e) {
			// This also catches a NullPointerException from a null DiagModel, since getMode is
			// called on it while parsing, before the null check after the catch blocks.
			DiagProtocol.logDebug(new StringBuilder("----------> parser diagnose result fail:").append(e.getMessage()).toString());
			// The failure is reported only when a Context exists, because the message text is read
			// from its resources.
			if (DiagEnter.getInstance().getContext() != null) {
				DiagEnter.getInstance().diagFailed(
						DiagEnter.getInstance().getContext()
								.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "diag_analysis_error")),
						12);
			}
		}
		// Runs after both success and failure. A missing model, or mode 3, ends the call here with
		// no further commands sent.
		if (DiagEnter.getInstance().getDiagModel() == null
				|| DiagEnter.getInstance().getDiagModel().getMode() == 3) {

			return;
		}
		if (DiagEnter.getInstance().getContext() != null) {
			// Sends the idle frame, pauses, then sends the status frame. The pause runs on the
			// calling thread, so reaching this point blocks the caller for up to three seconds.
			DiagCommandSender.getInstance(DiagEnter.getInstance().getContext()).sendFrame(DiagCommandSender.idleCommand);
		}
		try {
			// An interrupt ends the pause early and is swallowed, so the status frame goes out
			// sooner. Catching the exception also leaves the thread's interrupt flag cleared.
			Thread.sleep(3000l);
		} catch (InterruptedException e) {
		}
		if (DiagEnter.getInstance().getContext() != null) {
			DiagCommandSender.getInstance(DiagEnter.getInstance().getContext()).sendFrame(DiagCommandSender.statusCommand);
		}
	}

	/**
	 * 解析一键解析返回的故障码
	 * 
	 * @param data
	 * @return
	 */
	private ArrayList parseFaultSystems(byte[] data) {
		// Builds FaultSysBean entries from a fault frame. DiagProtocol.parseSystemList splits the
		// frame into DiagInfoModel systems. Each system then gets a freshly copied library, a
		// display name, and FaultBeans built by index j from its parallel lists of fault IDs,
		// states and strings.
		DiagProtocol
				.logDebug(new StringBuilder("-------------> 104 故障码完整数据16进制:").append(ByteUtil.bytesToHexString(data)).toString());
		// Logs the two leading bytes as two signed decimal numbers printed side by side, not as
		// one combined count.
		DiagProtocol.logDebug(new StringBuilder("-------------> 104 故障码系统个数:").append(data[0]).append(data[1]).toString());
		ArrayList diaginfos = DiagProtocol.parseSystemList(data);
		DiagProtocol.logDebug("-------------> 104 故障码系统  解析完成");
		SearchId searchid = new SearchId();
		// ID bytes that mark the all-FF system. Its hex string is compared with each system's ID
		// to pick the bundled resource library and the category sorting, instead of a vehicle
		// library.
		byte[] ecuid = new byte[] { -1, -1, -1, -1 };
		String ecuName = "";
		String driver = "";
		ArrayList returnFaults = new ArrayList();
		// With no systems, or a null list, the result keeps its full shape: eleven empty
		// categories. These are the seven names fault_obd_sys_child_1..7 followed by the four
		// names fault_car_sys_child_1..4.
		if (diaginfos == null || diaginfos.size() <= 0) {
			ArrayList<FaultBean> powertrainList = new ArrayList();// 动力总成
			ArrayList<FaultBean> fuelMeteringList = new ArrayList();// 油气控制
			ArrayList<FaultBean> ignitionList = new ArrayList();// 点火系统
			ArrayList<FaultBean> auxiliaryEmissionList = new ArrayList();// 辅助排放
			ArrayList<FaultBean> vehicleSpeedList = new ArrayList();// 车速及怠速
			ArrayList<FaultBean> networkList = new ArrayList();// 网络
			ArrayList<FaultBean> otherList = new ArrayList();// 其他
			ArrayList<FaultBean> bodyList = new ArrayList();// 车身
			ArrayList<FaultBean> chassisList = new ArrayList();// 底盘
			ArrayList<FaultBean> networks_Carlist = new ArrayList();// 网络
			ArrayList<FaultBean> carOtherList = new ArrayList();// 其他
			// Resource IDs are resolved through DiagEnter's Context, but the text is read through
			// the Context stored in this singleton.
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_1")), powertrainList));// 动力总成
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_2")), fuelMeteringList));// 油气控制
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_3")), ignitionList));// 点火系统
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_4")), auxiliaryEmissionList));// 辅助排放
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_5")), vehicleSpeedList));// 车速及怠速
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_6")), networkList));// 网络
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_7")), otherList));// 其他
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_car_sys_child_1")), bodyList));// 车身
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_car_sys_child_2")), chassisList));// 底盘
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_car_sys_child_3")), networks_Carlist));// 网络
			returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_car_sys_child_4")), carOtherList));// 其他
			return returnFaults;
		}
		// Each pass rewrites a library file, opens it, builds that system's beans and closes it.
		// Results are appended in input order: seven category entries for the all-FF system and
		// one entry for any other system.
		for (int i = 0; i < diaginfos.size(); i++) {
			DiagInfoModel model = (DiagInfoModel) diaginfos.get(i);
			String sysID = ByteUtil.bytesToHexString(model.getSysID());
			String ecuIDKey = ByteUtil.bytesToHexString(ecuid);
			// Cleared for each system so a name never carries over from the previous one.
			ecuName = "";
			DiagProtocol.logDebug(new StringBuilder("------------->车系ID:").append(ByteUtil.bytesToHexString(model.getSysID())).toString());
			if (sysID.equalsIgnoreCase(ecuIDKey)) {
				ecuName = "OBD";
				DiagProtocol.logDebug("---------------> ODB 车系");
				// For the all-FF system, the bundled raw resource is copied into the private
				// obdfile directory. A locale code of "CN" in any case picks eobd2_cn and
				// OBD_CN.GGP, and every other code picks obd2_en and OBD_EN.GGP.
				File ggpFilePath = context.getDir("obdfile", Context.MODE_PRIVATE);
				String fileName = "OBD_CN.GGP";
				if (!"CN".equalsIgnoreCase(DiagCommandSender.getInstance(
						context).getLocaleCode())) {
					fileName = "OBD_EN.GGP";
				}
				try {
					InputStream in = null;
					if (!"CN".equalsIgnoreCase(DiagCommandSender.getInstance(
							context).getLocaleCode())) {
						in = context.getResources().openRawResource(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "raw", "obd2_en"));
					} else {
						in = context.getResources().openRawResource(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "raw", "eobd2_cn"));
					}
					// Any existing copy is deleted first so the copy below writes a new file. If
					// the delete fails, the exists check skips the write and the old copy is used.
					File file = new File(ggpFilePath, fileName);
					try {
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception e) {

					}
					if (!file.exists()) {
						// Copies the stream in 1024-byte chunks until read returns -1. An
						// exception during the copy is swallowed by the empty catch below, and
						// driver is still built from the expected file name.
						FileOutputStream fout = new FileOutputStream(file);
						byte[] b = new byte[1024];
						int len = 0;
						while ((len = in.read(b)) != -1) {
							fout.write(b, 0, len);
						}
						fout.close();
					}
					in.close();
				} catch (Exception e) {
				}
				driver = ggpFilePath + "/" + fileName;
				File file = new File(driver);
				// A missing file is only logged, and ggpOpen is still called with this path.
				if (!file.exists()) {
					DiagProtocol.logDebug("---------------> ODB 文件读取失败");
				}
			} else {
				// For any other system, DiagProtocol.findGgpFile resolves a library from the
				// model's file path and the locale code. That library is copied into the sgmfile
				// directory as SGM_CN.GGP or SGM_EN.GGP.
				DiagProtocol.logDebug("---------------> SGM 车系");
				String filepath = DiagEnter
						.getInstance()
						.getDiagModel()
						.getFilePath();
				String path = DiagProtocol.findGgpFile(filepath, DiagCommandSender.getInstance(context).getLocaleCode());
				String fileName = "SGM_CN.GGP";
				if (!"CN".equalsIgnoreCase(DiagCommandSender.getInstance(
						context).getLocaleCode())) {
					fileName = "SGM_EN.GGP";
				}
				File ggpFilePath = context.getDir("sgmfile", Context.MODE_PRIVATE);
				try {
					// The source is opened before the old copy is deleted. If findGgpFile gives a
					// path that cannot be opened, the exception is swallowed and any earlier
					// "sgmfile" copy stays in place and is the one ggpOpen opens.
					InputStream in = new FileInputStream(path);
					File file = new File(ggpFilePath, fileName);
					try {
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception e) {

					}
					if (!file.exists()) {
						FileOutputStream fout = new FileOutputStream(file);
						byte[] b = new byte[1024];
						int len = 0;
						while ((len = in.read(b)) != -1) {
							fout.write(b, 0, len);
						}
						fout.close();
					}
					in.close();
				} catch (Exception e) {
				}
				driver = ggpFilePath + "/" + fileName;
			}
			// The library is opened once per system and closed by ggpClose after that system's
			// faults, so each system reads its own file.
			int result = searchid.ggpOpen(driver);
			// The open result is only logged. Lookups below run whether or not the open succeeded.
			DiagProtocol.logDebug(new StringBuilder("---------------> open result:").append(result).toString());
			DiagProtocol.logDebug(new StringBuilder("---------------> 保存的故障码个数:").append(model.getFaultIDs().size()).toString());
			// Other systems take their display name from the library, while the all-FF system
			// keeps the fixed name set above.
			if (!sysID.equalsIgnoreCase(ecuIDKey)) {
				// Packs the four ID bytes into one int, first byte highest. Bytes 01 02 03 04 give
				// 0x01020304 = 16909060. A first byte of 0x80 or more wraps to a negative value,
				// so FF FF FF FF gives -1.
				int sysid = ((model.getSysID()[0] & 0xff) * 0x1000000) + ((model.getSysID()[1] & 0xff) * 0x10000) + ((model.getSysID()[2] & 0xff) * 0x100) + ((model.getSysID()[3] & 0xff));
				byte[] sysName = searchid.getTextFromLibReturnByte(sysid, 1);
				DiagProtocol.logDebug(new StringBuilder("---------------> 系统16进制:").append(ByteUtil.bytesToHexString(sysName)).toString());
				DiagProtocol.logDebug(new StringBuilder("---------------> 系统码:")
						.append(ByteUtil.bytesToString(sysName))
						.toString());
				// The looked-up name can contain NUL characters, and toJson strips them when it
				// writes the system field.
				ecuName = ByteUtil.bytesToString(sysName);
			}
			// local and type belong to one system. local is filled on the first fault that needs
			// it, and type is worked out from it once.
			ArrayList<FaultBean> faultSubList = new ArrayList();
			String local = "";
			int type = -1;
			for (int j = 0; j < model.getFaultIDs().size(); j++) {
				byte[] b = (byte[]) model.getFaultIDs().get(j);
				// Only faults of the all-FF system whose third byte has 1 in its high nibble are
				// rewritten. 0x1A qualifies because 0x1A & 0xF0 = 0x10, while 0x2A gives 0x20 and
				// is left unchanged.
				if (sysID.equalsIgnoreCase(ecuIDKey)
						&& ((b[2] & 0xf0) == (1 << 4))) {
					if (local.length() == 0) {
						// local is the text between "VEHICLES/" (9 characters, hence the +9) and
						// the last slash. For example, ".../VEHICLES/BMW/a.bin" gives "BMW". A
						// missing "VEHICLES/", an empty segment or a path ending in the folder
						// right below it (".../VEHICLES/VW") leaves local empty. A deeper
						// path such as ".../VEHICLES/BMW/V1/a.bin" gives "BMW/V1", which matches
						// no name below and yields 0.
						int bengIndex = DiagEnter.getInstance().getDiagModel()
								.getFilePath().indexOf("VEHICLES/");
						int endIndex = DiagEnter.getInstance().getDiagModel()
								.getFilePath().lastIndexOf("/");
						if (bengIndex != -1 && endIndex != -1
								&& bengIndex + 9 < endIndex) {
							local = DiagEnter
									.getInstance()
									.getDiagModel()
									.getFilePath()
									.substring(bengIndex + 9,
											endIndex);
						}
					}
					// type is worked out once per system, since it is reset to -1 before the fault
					// loop, and is then reused for every matching fault of that system. Names not
					// listed fall through to 0, the same value PEUGEOT and DFPEUGEOT get.
					if (type == -1) {
						if (local.equalsIgnoreCase("FORD")) {
							type = 1;
						} else if (local.equalsIgnoreCase("CHANGANFORD")) {
							type = 1;
						} else if (local.equalsIgnoreCase("AUSTFORD")) {
							type = 1;
						} else if (local.equalsIgnoreCase("EUROFORD")) {
							type = 1;
						} else if (local.equalsIgnoreCase("GM")) {
							type = 2;
						} else if (local.equalsIgnoreCase("CHRYSLER")) {
							type = 3;
						} else if (local.equalsIgnoreCase("BENZ")) {
							type = 4;
						} else if (local.equalsIgnoreCase("SMART")) {
							type = 4;
						} else if (local.equalsIgnoreCase("SPRINTER")) {
							type = 4;
						} else if (local.equalsIgnoreCase("BENZNAPA")) {
							type = 4;
						} else if (local.equalsIgnoreCase("BMW")) {
							type = 5;
						} else if (local.equalsIgnoreCase("HCBMW")) {
							type = 5;
						} else if (local.equalsIgnoreCase("MINI")) {
							type = 5;
						} else if (local.equalsIgnoreCase("VW")) {
							type = 6;
						} else if (local.equalsIgnoreCase("AUDI")) {
							type = 6;
						} else if (local.equalsIgnoreCase("SHVW")) {
							type = 6;
						} else if (local.equalsIgnoreCase("YQVW")) {
							type = 6;
						} else if (local.equalsIgnoreCase("SEAT")) {
							type = 6;
						} else if (local.equalsIgnoreCase("SKODA")) {
							type = 6;
						} else if (local.equalsIgnoreCase("PORSCHE")) {
							type = 7;
						} else if (local.equalsIgnoreCase("JAGUAR")) {
							type = 8;
						} else if (local.equalsIgnoreCase("VOLVO")) {
							type = 9;
						} else if (local.equalsIgnoreCase("OPEL")) {
							type = 10;
						} else if (local.equalsIgnoreCase("GMSA")) {
							type = 10;
						} else if (local.equalsIgnoreCase("SAAB")) {
							type = 11;
						} else if (local.equalsIgnoreCase("TOYOTA")) {
							type = 12;
						} else if (local.equalsIgnoreCase("HONDA")) {
							type = 13;
						} else if (local.equalsIgnoreCase("GZHONDA")) {
							type = 13;
						} else if (local.equalsIgnoreCase("DFHONDA")) {
							type = 13;
						} else if (local.equalsIgnoreCase("ACURA")) {
							type = 13;
						} else if (local.equalsIgnoreCase("NISSAN")) {
							type = 14;
						} else if (local.equalsIgnoreCase("INFINITI")) {
							type = 14;
						} else if (local.equalsIgnoreCase("DFNISSAN")) {
							type = 14;
						} else if (local.equalsIgnoreCase("MITSUBISHI")) {
							type = 15;
						} else if (local.equalsIgnoreCase("MAZDA")) {
							type = 16;
						} else if (local.equalsIgnoreCase("YQMAZDA")) {
							type = 16;
						} else if (local.equalsIgnoreCase("SUBARU")) {
							type = 17;
						} else if (local.equalsIgnoreCase("SUZUKI")) {
							type = 18;
						} else if (local.equalsIgnoreCase("ISUZU")) {
							type = 19;
						} else if (local.equalsIgnoreCase("HYUNDAI")) {
							type = 20;
						} else if (local.equalsIgnoreCase("KIA")) {
							type = 21;
						} else if (local.equalsIgnoreCase("LAND_ROVER")) {
							type = 22;
						} else if (local.equalsIgnoreCase("LEXUS")) {
							type = 23;
						} else if (local.equalsIgnoreCase("CTROEN")) {
							type = 24;
						} else if (local.equalsIgnoreCase("ROVER")) {
							type = 25;
						} else if (local.equalsIgnoreCase("CITROEN")) {
							type = 26;
						} else if (local.equalsIgnoreCase("FUKANG")) {
							type = 26;
						} else if (local.equalsIgnoreCase("DAEWOO")) {
							type = 27;
						} else if (local.equalsIgnoreCase("DAIHATSU")) {
							type = 28;
						} else if (local.equalsIgnoreCase("FIAT")) {
							type = 29;
						} else if (local.equalsIgnoreCase("PEUGEOT")) {
							type = 0;
						} else if (local.equalsIgnoreCase("DFPEUGEOT")) {
							type = 0;
						} else {
							type = 0;
						}
					}
					// Overwrites the second ID byte with the group number and stores the same
					// array back. For example, 00 00 1A 34 with type 5 becomes 00 05 1A 34, and
					// the hex key, the packed lookup value and the JSON id below all use the
					// rewritten bytes.
					b[1] = (byte) type;
					model.getFaultIDs().set(j, b);
				}
				DiagProtocol.logDebug(new StringBuilder("---------------> 故障码1:")
						.append(ByteUtil.bytesToHexString((byte[]) model.getFaultIDs().get(j))).toString());
				// The hex form of the fault ID, taken after any rewrite above, becomes the bean's
				// first constructor argument.
				String gzmKey = ByteUtil.bytesToHexString((byte[]) model.getFaultIDs().get(j));
				// Packed the same way as the system ID, then looked up with selector 6. Its text
				// supplies the fault's name parts.
				int gzm = ((((byte[]) model.getFaultIDs().get(j))[0] & 0xff) * 0x1000000) +
						((((byte[]) model.getFaultIDs().get(j))[1] & 0xff) * 0x10000) +
						((((byte[]) model.getFaultIDs().get(j))[2] & 0xff) * 0x100) +
						((((byte[]) model.getFaultIDs().get(j))[3] & 0xff));
				byte[] gzmText = searchid.getTextFromLibReturnByte(gzm, 6);
				DiagProtocol.logDebug(new StringBuilder("---------------> 故障码16进制:").append(ByteUtil.bytesToHexString(gzmText)).toString());
				DiagProtocol.logDebug(new StringBuilder("---------------> 故障码:").append(ByteUtil.bytesToString(gzmText)).toString());

				// The state is packed into the same variable. An all-FF state packs to -1, which
				// the branch for other systems excludes, along with 0.
				gzm = ((((byte[]) model.getFaultStates().get(j))[0] & 0xff) * 0x1000000)
						+ ((((byte[]) model.getFaultStates().get(j))[1] & 0xff) * 0x10000)
						+ ((((byte[]) model.getFaultStates().get(j))[2] & 0xff) * 0x100)
						+ (((byte[]) model.getFaultStates().get(j))[3] & 0xff);
				String gzsText = "";
				String faultStatus = ByteUtil.bytesToHexString((byte[]) model.getFaultStates().get(j));
				DiagProtocol.logDebug(new StringBuilder("------>").append(faultStatus).append("<-------").toString());
				DiagProtocol.logDebug(new StringBuilder("222------>").append(gzm).append("<-------").toString());
				if (sysID.equalsIgnoreCase(ecuIDKey)) {
					// For the all-FF system the whole 32-bit state is matched, so only the exact
					// values 3, 7 and 10 get text. State bytes 00 00 01 03 pack to 259, match
					// nothing, and leave the state empty.
					switch (gzm) {
						case 0:
						case 1:
						case 2:
						case 0xff:
						default:
							break;
						case 3:
							gzsText = context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_state_3"));
							break;
						case 7:
							gzsText = context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_state_7"));
							break;
						case 10:
							gzsText = context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_state_a"));
							break;
					}
				} else {
					// Other systems look up state text with selector 7 and skip states of 0 and
					// all-FF. The -1 test and the "FFFFFFFF" string test both describe that same
					// all-FF case.
					if (gzm != 0 && gzm != -1
							&& !faultStatus.equalsIgnoreCase("FFFFFFFF")) {
						byte[] gzsName = searchid.getTextFromLibReturnByte(gzm,
								7);
						DiagProtocol
								.logDebug(new StringBuilder(
										"---------------> 故障码状态16进制:")
										.append(ByteUtil.bytesToHexString(gzsName)).toString());
						DiagProtocol.logDebug(new StringBuilder("---------------> 故障码状态:").append(ByteUtil.bytesToString(gzsName)).toString());
						gzsText = ByteUtil.bytesToString(gzsName);
					}
				}
				String NameGZM = ByteUtil.bytesToString(gzmText);
				// Blank library text falls back to the frame's own fault string and the hex ID, so
				// the fault is still reported with whatever state text was found.
				if (NameGZM == null
						|| NameGZM.trim().equals("")) {

					faultSubList.add(new FaultBean(gzmKey, ByteUtil.bytesToString((byte[]) model
							.getFaultStrs().get(j)), ByteUtil.bytesToHexString((byte[]) model
							.getFaultIDs().get(j)), gzsText, ""));
				}else{
					// Library text is split on NUL, and only the first two parts are used.
					// "A\0B\0C" gives three parts. String.split drops trailing empty parts, so
					// "A\0" gives one part and adds no bean for that fault.
					String name[] = NameGZM.split("\0");
					if (name.length >= 2) {
						faultSubList.add(new FaultBean(gzmKey, name[0], name[1], gzsText, ""));
					}
				}
				
			}
			// Closed before the sorting below, which needs no library, so the next system's
			// ggpOpen starts on its own file.
			searchid.ggpClose();

			// The all-FF system's beans are split into the seven categories using each bean's
			// code. Any other system becomes one FaultSysBean named by its library text.
			if (sysID.equalsIgnoreCase(ecuIDKey)) {
				ArrayList<FaultBean> powertrainList = new ArrayList();// 动力总成
				ArrayList<FaultBean> fuelMeteringList = new ArrayList();// 油气控制
				ArrayList<FaultBean> ignitionList = new ArrayList();// 点火系统
				ArrayList<FaultBean> auxiliaryEmissionList = new ArrayList();// 辅助排放
				ArrayList<FaultBean> vehicleSpeedList = new ArrayList();// 车速及怠速
				ArrayList<FaultBean> networkList = new ArrayList();// 网络
				ArrayList<FaultBean> otherList = new ArrayList();// 其他
				for (int j = 0; j < faultSubList.size(); j++) {
					FaultBean faultBean = faultSubList.get(j);
					// Upper-casing lets a code written as "p0300" still match the upper-case
					// prefixes.
					String gzm = faultBean.code.toUpperCase();
					if (containsAnyCode(gzm, powertrainCodes)) {
						powertrainList.add(faultBean);
					} else if (containsAnyCode(gzm, fuelMeteringCodes)) {
						fuelMeteringList.add(faultBean);
					} else if (containsAnyCode(gzm, ignitionCodes)) {
						ignitionList.add(faultBean);
					} else if (containsAnyCode(gzm, auxiliaryEmissionCodes)) {
						auxiliaryEmissionList.add(faultBean);
					} else if (containsAnyCode(gzm, vehicleSpeedCodes)) {
						vehicleSpeedList.add(faultBean);
					} else if (containsAnyCode(gzm, networkCodes)) {
						networkList.add(faultBean);
					} else {
						otherList.add(faultBean);
					}
				}
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_1")), powertrainList));// 动力总成
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_2")), fuelMeteringList));// 油气控制
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_3")), ignitionList));// 点火系统
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_4")), auxiliaryEmissionList));// 辅助排放
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_5")), vehicleSpeedList));// 车速及怠速
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_6")), networkList));// 网络
				returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_7")), otherList));// 其他
			} else {
				returnFaults.add(new FaultSysBean(ecuName, faultSubList));
			}

		}

		return returnFaults;
	}

	/**
	 * 解析数据流组
	 * 
	 * @param data
	 * @return
	 */
	private ArrayList parseDataStreamGroups(byte[] data) {
		// Layout read here: a 2-byte group count, then for each group a 4-byte ID and a 2-byte
		// entry count, then for each entry a 4-byte ID, a 2-byte length and that many value bytes.
		// One group with one 3-byte entry takes 2+4+2+4+2+3 = 17 bytes.
		int pos = 0;
		// Counts and lengths here go through DiagCommandSender.bytesToInt, while the frame lengths
		// in parseDiagnoseResult use ByteUtil.bytesToInt.
		int size = DiagCommandSender.bytesToInt(new byte[] { data[pos],
				data[pos + 1] });
		pos += 2;
		ArrayList groups = new ArrayList();
		// A group count of zero returns an empty list, and parseDataStreams then adds nothing.
		for (int i = 0; i < size; i++) {
			PacketRecord group = new PacketRecord(this);
			byte[] desHeader = new byte[4];
			System.arraycopy(data, pos, desHeader, 0, desHeader.length);
			pos += desHeader.length;
			group.header = desHeader;
			int diSize = DiagCommandSender.bytesToInt(new byte[] { data[pos],
					data[pos + 1] });
			pos += 2;
			DiagProtocol.logWarning(new StringBuilder("---------->parserValue 数据流个数:").append(diSize).toString());
			ArrayList DIs = new ArrayList();
			// pos only moves forward. A count or length that runs past the end throws an index
			// exception, which parseDiagnoseResult catches.
			for (int j = 0; j < diSize; j++) {
				RawPacket DI = new RawPacket(this);
				byte[] dStreamID = new byte[4];
				System.arraycopy(data, pos, dStreamID, 0, dStreamID.length);
				pos += dStreamID.length;
				DI.header = dStreamID;

				byte[] aDILength = new byte[2];
				System.arraycopy(data, pos, aDILength, 0, aDILength.length);
				pos += aDILength.length;
				int dataLength = DiagCommandSender.bytesToInt(aDILength);

				// A zero length gives an empty value array, and the entry is still stored.
				byte[] dStreamValue = new byte[dataLength];
				System.arraycopy(data, pos, dStreamValue, 0, dStreamValue.length);
				pos += dStreamValue.length;
				DI.payload = dStreamValue;
				DIs.add(DI);
			}
			group.entries = DIs;
			groups.add(group);
		}
		return groups;
	}

	/**
	 * 解析二键解析返回的数据流
	 * 
	 * @param data
	 * @return
	 */
	private ArrayList parseDataStreams(byte[] data) {
		// Turns each group into DataStreamModel entries. A group whose ID hex equals that of the
		// all-FF bytes uses the bundled library, and any other group uses the library from
		// findGgpFile. A new SearchId is opened and closed for each group.
		ArrayList dataStreamList = new ArrayList();
		ArrayList groups = parseDataStreamGroups(data);
		DiagProtocol.logInfo(new StringBuilder("-------->parserDataStream   数据流系统数量:").append(groups.size()).toString());
		for (int i = 0; i < groups.size(); i++) {
			PacketRecord group = (PacketRecord) groups.get(i);
			byte[] ecuid = new byte[] { -1, -1, -1, -1 };
			String ecuIDKey = ByteUtil.bytesToHexString(ecuid);
			String groupID = ByteUtil.bytesToHexString(group.header);

			DiagProtocol.logInfo(new StringBuilder("-------->parserDataStream   数据流系统ID:").append(groupID).toString());
			SearchId searchid = new SearchId();
			ArrayList diSForGroup = group.entries;
			if (ecuIDKey.equals(groupID)) {
				File ggpFilePath = this.context.getDir("obdfile", Context.MODE_PRIVATE);
				String fileName = "OBD_EN.GGP";
				try {
					InputStream in = null;
					// Unlike the fault parsers, the bundled-library choice here follows the
					// default Locale's country, passed through DiagProtocol.normalizeLocale,
					// rather than DiagCommandSender.getLocaleCode. The two sources can differ, so
					// faults and data streams may come from different language files.
					String szLocale = Locale.getDefault().getCountry();
					szLocale = DiagProtocol.normalizeLocale(szLocale);
					// Only an exact "CN" picks the Chinese resource, because equals is
					// case-sensitive here.
					if ("CN".equals(szLocale)) {
						in = context.getResources().openRawResource(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "raw", "eobd2_cn"));
						fileName = "OBD_CN.GGP";
						File file = new File(ggpFilePath, fileName);
						try {
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {
						}
						if (!file.exists()) {
							FileOutputStream fout = new FileOutputStream(file);
							byte[] b = new byte[1024];
							int len = 0;
							while ((len = in.read(b)) != -1) {
								fout.write(b, 0, len);
							}
							fout.close();
						}
						in.close();
					} else {
						in = context.getResources().openRawResource(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "raw", "obd2_en"));
						fileName = "OBD_EN.GGP";
						File file = new File(ggpFilePath, fileName);
						try {
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {
						}
						if (!file.exists()) {
							FileOutputStream fout = new FileOutputStream(file);
							byte[] b = new byte[1024];
							int len = 0;
							while ((len = in.read(b)) != -1) {
								fout.write(b, 0, len);
							}
							fout.close();
						}
						in.close();
					}
				} catch (Exception e) {
				}
				String driver = ggpFilePath + "/" + fileName;
				File file = new File(driver);
				if (!file.exists()) {
					DiagProtocol.logDebug("---------------> ODB 文件读取失败");
				}
				// The open result is only logged, and every entry below is looked up regardless.
				int result = searchid.ggpOpen(driver);
				DiagProtocol.logDebug(new StringBuilder("---------------> open result:").append(result).toString());
				for (int j = 0; j < diSForGroup.size(); j++) {
					RawPacket dataStream = (RawPacket) diSForGroup.get(j);
					DiagProtocol.logDebug(new StringBuilder("---------------> 数据流 1:").append(ByteUtil.bytesToHexString(dataStream.payload)).toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流Id:")
									.append(ByteUtil.bytesToHexString(dataStream.header))
									.toString());
					// Packs the entry ID with the first byte highest, as for fault IDs, then looks
					// it up with selector 3 to get the name and unit text.
					int key2 = ((dataStream.header[0] & 0xff) * 0x1000000)
							+ ((dataStream.header[1] & 0xff) * 0x10000)
							+ ((dataStream.header[2] & 0xff) * 0x100)
							+ ((dataStream.header[3] & 0xff));
					String dsKey = ByteUtil.bytesToHexString(dataStream.header);
					byte[] dsvalue = searchid.getTextFromLibReturnByte(key2, 3);
					DiagProtocol.logDebug(new StringBuilder("---------------> 数据流16进制:").append(ByteUtil.bytesToHexString(dsvalue)).toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流:").append(ByteUtil.bytesToString(dsvalue)).toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流值:")
									.append(ByteUtil.bytesToHexString(dataStream.payload))
									.toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流值word:").append(ByteUtil.bytesToString(dataStream.payload)).toString());
					String NameGZM = ByteUtil.bytesToString(dsvalue);
					// Entries whose name text is null or blank are skipped entirely, so the
					// resulting list can be shorter than the frame's entry count.
					if (NameGZM != null && !"".equals(NameGZM)
							&& NameGZM != null
							&& !NameGZM.trim().equals("")) {
						// Text "N\0U" gives name N and unit U, while text without a NUL keeps the
						// whole text as the name with an empty unit. The value is the raw payload
						// decoded by bytesToString, not a number.
						String name[] = NameGZM.split("\0");
						String  dsDatas = ByteUtil.bytesToString(dataStream.payload);
						String dataStreamUnit = "";
						if (name.length >= 2) {
							dataStreamUnit = name[1];
							NameGZM = name[0];
						}
						
						dataStreamList.add(new DataStreamModel(dsKey, NameGZM, dsDatas, dataStreamUnit));
					}
				}
				searchid.ggpClose();

			} else {
				DiagProtocol.logDebug("---------------> SGM 车系");
				// The library path and the SGM file name follow DiagCommandSender's locale code,
				// as in the fault parsers. Here a missing copy is not logged before ggpOpen.
				String filepath = DiagEnter.getInstance().getDiagModel().getFilePath();
				String path = DiagProtocol.findGgpFile(filepath, DiagCommandSender.getInstance(this.context).getLocaleCode());
				DiagProtocol.logDebug(new StringBuilder("---------------> SGM 车系 filepath: ").append(path).toString());
				String fileName = "SGM_CN.GGP";
				if (!"CN".equalsIgnoreCase(DiagCommandSender.getInstance(this.context).getLocaleCode())) {
					fileName = "SGM_EN.GGP";
				}
				File ggpFilePath = this.context.getDir("sgmfile", Context.MODE_PRIVATE);
				try {
					InputStream in = new FileInputStream(path);
					File file = new File(ggpFilePath, fileName);
					try {
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception e) {

					}
					if (!file.exists()) {
						FileOutputStream fout = new FileOutputStream(file);
						byte[] b = new byte[1024];
						int len = 0;
						while ((len = in.read(b)) != -1) {
							fout.write(b, 0, len);
						}
						fout.close();
					}
					in.close();

				} catch (Exception e) {
				}
				String driver = ggpFilePath + "/" + fileName;
				int result = searchid.ggpOpen(driver);
				DiagProtocol.logDebug(new StringBuilder("---------------> open result:").append(result).toString());
				for (int j = 0; j < diSForGroup.size(); j++) {
					RawPacket dataStream = (RawPacket) diSForGroup.get(j);
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流 1:")
									.append(ByteUtil.bytesToHexString(dataStream.payload))
									.toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流Id:")
									.append(ByteUtil.bytesToHexString(dataStream.header))
									.toString());
					int key2 = ((dataStream.header[0] & 0xff) * 0x1000000)
							+ ((dataStream.header[1] & 0xff) * 0x10000)
							+ ((dataStream.header[2] & 0xff) * 0x100)
							+ ((dataStream.header[3] & 0xff));
					String dsKey = ByteUtil.bytesToHexString(dataStream.header);
					byte[] dsvalue = searchid.getTextFromLibReturnByte(key2, 3);
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流16进制:")
									.append(ByteUtil.bytesToHexString(dsvalue))
									.toString());
					DiagProtocol.logDebug(new StringBuilder("---------------> 数据流:").append(ByteUtil.bytesToString(dsvalue)).toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流值:")
									.append(ByteUtil.bytesToHexString(dataStream.payload))
									.toString());
					DiagProtocol
							.logDebug(new StringBuilder("---------------> 数据流值word:")
									.append(ByteUtil
											.bytesToString(dataStream.payload))
									.toString());
					String NameGZM = ByteUtil.bytesToString(dsvalue);
					if (NameGZM != null && !"".equals(NameGZM)
							&& NameGZM != null
							&& !NameGZM.trim().equals("")) {
						String name[] = NameGZM.split("\0");
						String  dsDatas = ByteUtil.bytesToString(dataStream.payload);
						String dataStreamUnit = "";
						if (name.length >= 2) {
							dataStreamUnit = name[1];
							NameGZM = name[0];
						}
						
						
						dataStreamList.add(new DataStreamModel(dsKey, NameGZM, dsDatas, dataStreamUnit));
					}
				}
				searchid.ggpClose();
			}
		}
		return dataStreamList;
	}

	/**
	 * 解析一键清故障
	 * 
	 * @param data
	 * @return
	 */
	private ArrayList parseClearFaults(byte[] data) {
		// Parses the clear-faults reply into the same FaultSysBean shape as parseFaultSystems. It
		// reads the buffer through DiagProtocol.parseSystemStates, rewrites no fault ID byte, and
		// fills each bean's last field with the fault's current state.
		DiagProtocol
				.logDebug(new StringBuilder("-------------> clear Fault故障码完整数据16进制:").append(ByteUtil.bytesToHexString(data)).toString());
		// Bytes 1-2 and 3-4 are each logged as two signed decimal numbers side by side.
		DiagProtocol.logDebug(new StringBuilder("-------------> clear Fault数据长度:").append(data[1]).append(data[2]).toString());
		DiagProtocol.logDebug(new StringBuilder("-------------> clear Fault 故障码系统个数:").append(data[3]).append(data[4]).toString());
		ArrayList diaginfos = DiagProtocol.parseSystemStates(data);
		DiagProtocol.logDebug("-------------> 104 故障码系统  解析完成");
		// A null system list returns null, which toJson treats as no faults. An empty list returns
		// an empty list.
		if (diaginfos == null) {
			return null;
		}
		SearchId searchid = new SearchId();
		byte[] ecuid = new byte[] { -1, -1, -1, -1 };
		String ecuName = "";
		String driver = "";
		ArrayList fModels = new ArrayList();
		ArrayList returnFaults = new ArrayList();
		for (int i = 0; i < diaginfos.size(); i++) {
			DiagInfoModel model = (DiagInfoModel) diaginfos.get(i);
			String sysID = ByteUtil.bytesToHexString(model.getSysID());
			String ecuIDKey = ByteUtil.bytesToHexString(ecuid);
			ecuName = "";
			DiagProtocol.logDebug(new StringBuilder("------------->车系ID:").append(ByteUtil.bytesToHexString(model.getSysID())).toString());
			// The all-FF system is handled only when it is the sole system. Next to any other
			// system it is skipped, so in a mixed reply only the other systems appear.
			if (sysID.equalsIgnoreCase(ecuIDKey) && diaginfos.size() > 1) {
				DiagProtocol
						.logDebug(new StringBuilder("OBD 系统, 跳过执行下一个系统---->系统ID:")
								.append(ByteUtil.bytesToHexString(model.getSysID()))
								.toString());
			} else {
				if (sysID.equalsIgnoreCase(ecuIDKey)) {
					ecuName = "OBD";
					DiagProtocol.logDebug("---------------> ODB 车系");
					File ggpFilePath = context.getDir("obdfile", Context.MODE_PRIVATE);
					String fileName = "OBD_CN.GGP";
					if (!"CN".equalsIgnoreCase(DiagCommandSender.getInstance(
							context).getLocaleCode())) {
						fileName = "OBD_EN.GGP";
					}
					try {
						InputStream in = null;
						if (!"CN".equalsIgnoreCase(DiagCommandSender
								.getInstance(context).getLocaleCode())) {
							in = context.getResources().openRawResource(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "raw", "obd2_en"));
						} else {
							in = context.getResources().openRawResource(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "raw", "eobd2_cn"));
						}

						File file = new File(ggpFilePath, fileName);
						try {
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {

						}
						if (!file.exists()) {
							FileOutputStream fout = new FileOutputStream(file);
							byte[] b = new byte[1024];
							int len = 0;
							while ((len = in.read(b)) != -1) {
								fout.write(b, 0, len);
							}
							fout.close();
						}
						in.close();
					} catch (Exception e) {
					}
					driver = ggpFilePath + "/" + fileName;
					File file = new File(driver);
					if (!file.exists()) {
						DiagProtocol.logDebug("---------------> ODB 文件读取失败");
					}
				} else {
					DiagProtocol.logDebug("---------------> SGM 车系");
					String filepath = DiagEnter
							.getInstance()
							.getDiagModel()
							.getFilePath();
					String path = DiagProtocol.findGgpFile(filepath, DiagCommandSender.getInstance(context).getLocaleCode());
					String fileName = "SGM_CN.GGP";
					if (!"CN".equalsIgnoreCase(DiagCommandSender.getInstance(
							context).getLocaleCode())) {
						fileName = "SGM_EN.GGP";
					}
					File ggpFilePath = context.getDir("sgmfile", Context.MODE_PRIVATE);
					try {
						InputStream in = new FileInputStream(path);
						File file = new File(ggpFilePath, fileName);
						try {
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {

						}
						if (!file.exists()) {
							FileOutputStream fout = new FileOutputStream(file);
							byte[] b = new byte[1024];
							int len = 0;
							while ((len = in.read(b)) != -1) {
								fout.write(b, 0, len);
							}
							fout.close();
						}
						in.close();
					} catch (Exception e) {
					}
					driver = ggpFilePath + "/" + fileName;
				}
				int result = searchid.ggpOpen(driver);
				DiagProtocol.logDebug(new StringBuilder("---------------> open result:").append(result).toString());
				DiagProtocol.logDebug(new StringBuilder("---------------> 保存的故障码个数:").append(model.getFaultIDs().size()).toString());
				// Set again for every fault and used as that fault's id.
				String gzmKey = null;
				if (!sysID.equalsIgnoreCase(ecuIDKey)) {
					int sysid = ((model.getSysID()[0] & 0xff) * 0x1000000) + ((model.getSysID()[1] & 0xff) * 0x10000) + ((model.getSysID()[2] & 0xff) * 0x100) + ((model.getSysID()[3] & 0xff));
					byte[] sysName = searchid.getTextFromLibReturnByte(sysid, 1);
					DiagProtocol.logDebug(new StringBuilder("---------------> 系统16进制:").append(ByteUtil.bytesToHexString(sysName)).toString());
					DiagProtocol.logDebug(new StringBuilder("---------------> 系统码:")
							.append(ByteUtil.bytesToString(sysName))
							.toString());
					ecuName = ByteUtil.bytesToString(sysName);
				}
				ArrayList<FaultBean> faultList = new ArrayList();
				for (int j = 0; j < model.getFaultIDs().size(); j++) {
					DiagProtocol.logDebug(new StringBuilder("---------------> 故障码1:")
							.append(ByteUtil.bytesToHexString((byte[]) model.getFaultIDs().get(j))).toString());
					gzmKey = ByteUtil.bytesToHexString((byte[]) model.getFaultIDs().get(j));
					int gzm = ((((byte[]) model.getFaultIDs().get(j))[0] & 0xff) * 0x1000000)
							+ ((((byte[]) model.getFaultIDs().get(j))[1] & 0xff) * 0x10000)
							+ ((((byte[]) model.getFaultIDs().get(j))[2] & 0xff) * 0x100)
							+ ((((byte[]) model.getFaultIDs().get(j))[3] & 0xff));
					byte[] gzmText = searchid.getTextFromLibReturnByte(gzm, 6);
					DiagProtocol.logDebug(new StringBuilder("---------------> 故障码16进制:").append(ByteUtil.bytesToHexString(gzmText)).toString());
					DiagProtocol.logDebug(new StringBuilder("---------------> 故障码:").append(ByteUtil.bytesToString(gzmText)).toString());
					gzm = ((((byte[]) model.getFaultStates().get(j))[0] & 0xff) * 0x1000000)
							+ ((((byte[]) model.getFaultStates().get(j))[1] & 0xff) * 0x10000)
							+ ((((byte[]) model.getFaultStates().get(j))[2] & 0xff) * 0x100)
							+ (((byte[]) model.getFaultStates().get(j))[3] & 0xff);
					String gzsText = "";
					String faultStatus = ByteUtil.bytesToHexString((byte[]) model.getFaultStates().get(j));
					DiagProtocol.logDebug(new StringBuilder("------>").append(faultStatus).append("<-------").toString());
					DiagProtocol.logDebug(new StringBuilder("222------>").append(gzm).append("<-------").toString());
					// State text follows the same rules as in parseFaultSystems: exact values 3, 7
					// and 10 for the all-FF system, and library selector 7 for other systems.
					if (sysID.equalsIgnoreCase(ecuIDKey)) {
						switch (gzm) {
							case 0:
							case 1:
							case 2:
							case 0xff:
							default:
								break;
							case 3:
								gzsText = context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_state_3"));
								break;
							case 7:
								gzsText = context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_state_7"));
								break;
							case 10:
								gzsText = context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_state_a"));
								break;
						}
					} else {
						if (gzm != 0
								&& gzm != -1
								&& !faultStatus.equalsIgnoreCase("FFFFFFFF")) {
							byte[] gzsName = searchid.getTextFromLibReturnByte(gzm, 7);
							DiagProtocol.logDebug(new StringBuilder("---------------> 故障码状态16进制:").append(ByteUtil.bytesToHexString(gzsName)).toString());
							DiagProtocol.logDebug(new StringBuilder("---------------> 故障码状态:").append(ByteUtil.bytesToString(gzsName)).toString());
							gzsText = ByteUtil.bytesToString(gzsName);
						}
					}
					// Blank library text gives a fallback bean with the frame's fault string, the
					// hex ID and an empty clear state. Non-blank text without a NUL adds no bean.
					String NameGZM = ByteUtil.bytesToString(gzmText);
					
					if (NameGZM != null && !"".equals(NameGZM)
							&& NameGZM != null
							&& !NameGZM.trim().equals("")) {
						String name[] = NameGZM.split("\0");
						if (name.length >= 2) {
							// In clear mode the last field holds the formatted current state from
							// getFaultCurrentState. The fallback entry in the else branch leaves it empty.
							fModels.add(new FaultModel(gzmKey, name[0],
									gzsText + " " + name[1], ecuName,
									String.valueOf(ByteUtil.byteToInt(((Byte) model.getFaultCurrentState().get(j)).byteValue()))));
							// The current-state entry at index j is cast to Byte, converted by
							// ByteUtil.byteToInt and written as a decimal string.
							// getFaultCurrentState needs an entry for every fault ID, or the get
							// or the cast throws.
							faultList.add(new FaultBean(gzmKey, name[0], name[1], gzsText,
									String.valueOf(ByteUtil.byteToInt(((Byte) model.getFaultCurrentState().get(j)).byteValue()))));
						}
					}else{
						faultList.add(new FaultBean(gzmKey, ByteUtil.bytesToString((byte[]) model.getFaultStrs().get(j)), ByteUtil.bytesToHexString((byte[]) model.getFaultIDs().get(j)), gzsText, ""));
					}
				}
				
				// Closed for each system before sorting, so the next system opens its own freshly
				// copied file.
				searchid.ggpClose();
				// OBD faults are sorted into the same seven categories as in parseFaultSystems. Any other
				// system stays as one bean named by its library text.
				if (sysID.equalsIgnoreCase(ecuIDKey)) {
					ArrayList<FaultBean> powertrainList = new ArrayList();// 动力总成
					ArrayList<FaultBean> fuelMeteringList = new ArrayList();// 油气控制
					ArrayList<FaultBean> ignitionList = new ArrayList();// 点火系统
					ArrayList<FaultBean> auxiliaryEmissionList = new ArrayList();// 辅助排放
					ArrayList<FaultBean> vehicleSpeedList = new ArrayList();// 车速及怠速
					ArrayList<FaultBean> networkList = new ArrayList();// 网络
					ArrayList<FaultBean> otherList = new ArrayList();// 其他
					for (int j = 0; j < faultList.size(); j++) {
						FaultBean faultBean = faultList.get(j);
						String gzm = faultBean.code.toUpperCase();
						// 动力总成
						if (containsAnyCode(gzm, powertrainCodes)) {
							powertrainList.add(faultBean);
						}
						// 油气控制
						else if (containsAnyCode(gzm, fuelMeteringCodes)) {
							fuelMeteringList.add(faultBean);
						}
						// 点火系统
						else if (containsAnyCode(gzm, ignitionCodes)) {
							ignitionList.add(faultBean);
						}
						// 辅助排放
						else if (containsAnyCode(gzm, auxiliaryEmissionCodes)) {
							auxiliaryEmissionList.add(faultBean);
						}
						// 车速及怠速
						else if (containsAnyCode(gzm, vehicleSpeedCodes)) {
							vehicleSpeedList.add(faultBean);
						}
						// 网络
						else if (containsAnyCode(gzm, networkCodes)) {
							networkList.add(faultBean);
						}
						// 其他
						else {
							otherList.add(faultBean);
						}
					}
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_1")), powertrainList));// 动力总成
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_2")), fuelMeteringList));// 油气控制
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_3")), ignitionList));// 点火系统
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_4")), auxiliaryEmissionList));// 辅助排放
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_5")), vehicleSpeedList));// 车速及怠速
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_6")), networkList));// 网络
					returnFaults.add(new FaultSysBean(context.getString(DiagProtocol.getResourceId(DiagEnter.getInstance().getContext(), "string", "fault_obd_sys_child_7")), otherList));// 其他
				} else {
					// For other systems ecuName is library text, which toJson strips of NUL
					// characters.
					returnFaults.add(new FaultSysBean(ecuName, faultList));
				}
			}
		}
		return returnFaults;
	}

	/**
	 * 若List中包含指定字符串中的字符串
	 * 
	 * @param str 需要判断的字符串
	 * @param list 指定的字符串数组
	 * @return
	 */
	private static boolean containsAnyCode(String str, List list) {
		// Returns true on the first entry found anywhere inside str, not only at its start, and
		// false for an empty list. Each entry is cast to CharSequence, so a non-string entry would
		// throw ClassCastException.
		for (int i = 0; i < list.size(); i++) {
			if (str.contains((CharSequence) list.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取诊断结果的JSON格式的字符串
	 * 
	 * @param fList
	 * @param dList
	 * @return
	 */
	private static String toJson(ArrayList fList, ArrayList dList) {
		// Produces an object with mode, version, fSize, dSize, faults and datas. faults holds one
		// object per FaultSysBean with a system name and a sysFaults array of id, code, content,
		// state and clearState. datas holds id, name, value and unit for each DataStreamModel.
		try {
			JSONObject jsonObject = new JSONObject();
			// The model is read again here, so a null model throws a NullPointerException, which
			// parseDiagnoseResult's generic catch reports as a failure.
			jsonObject.put("mode", DiagEnter.getInstance().getDiagModel().getMode());
			jsonObject.put("version", DiagEnter.getInstance().getDiagModel().getVersion());
			// fSize comes from the static counter, not from fList, while dSize is the data stream
			// list's size, or 0 when that list is null.
			jsonObject.put("fSize", faultCount);
			if (dList == null) {
				jsonObject.put("dSize", 0);
			} else {
				jsonObject.put("dSize", dList.size());
			}
			JSONArray faultSysList = new JSONArray();
			if (fList != null) {
				for (int i = 0; i < fList.size(); i++) {
					JSONObject faultSys = new JSONObject();
					faultSys.put("system",
							((FaultSysBean) fList.get(i)).getSys().replaceAll("\0", ""));
					JSONArray faultList = new JSONArray();
					for (int j = 0; j < ((FaultSysBean) fList.get(i)).getFault_list().size(); j++) {
						JSONObject fault = new JSONObject();
						fault.put("id",
								((FaultBean) ((FaultSysBean) fList.get(i)).getFault_list().get(j)).getId());
						fault.put("code",
								((FaultBean) ((FaultSysBean) fList.get(i)).getFault_list().get(j)).getCode());
						// A null description, status or clear state would throw
						// NullPointerException here, and the caller's generic handler would report
						// it as a failed analysis.
						fault.put("content",
								((FaultBean) ((FaultSysBean) fList.get(i)).getFault_list().get(j)).getFault_description().replaceAll("\0", ""));
						fault.put("state",
								((FaultBean) ((FaultSysBean) fList.get(i)).getFault_list().get(j)).getFault_status().replaceAll("\0", ""));
						fault.put("clearState",
								((FaultBean) ((FaultSysBean) fList.get(i)).getFault_list().get(j)).getClean_fault_status().replaceAll("\0", ""));
						faultList.put(fault);
					}
					faultSys.put("sysFaults", faultList);
					faultSysList.put(faultSys);
				}
			}
			jsonObject.put("faults", faultSysList);
			JSONArray dStreamList = new JSONArray();
			if (dList != null) {
				for (int i = 0; i < dList.size(); i++) {
					JSONObject dStream = new JSONObject();
					dStream.put("id",
							((DataStreamModel) dList.get(i)).getId());
					dStream.put("name",
							((DataStreamModel) dList.get(i)).getName().replaceAll("\0", ""));
					dStream.put("value",
							((DataStreamModel) dList.get(i)).getValue().replaceAll("\0", ""));
					dStream.put("unit",
							((DataStreamModel) dList.get(i)).getUnit().replaceAll("\0", ""));
					dStreamList.put(dStream);
				}
			}
			jsonObject.put("datas", dStreamList);
			return jsonObject.toString();
		} catch (JSONException e) {

			// A JSONException discards the partial object, and the callback receives null in place
			// of the report.
			return null;
		}

	}
}
