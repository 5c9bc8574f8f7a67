/*
 * Static helpers for unpacking diagnosis archives, keeping a serial number store and producing
 * license files. The unZipFiles method and the context-taking unZipSingleFiles record paths in
 * static fields and hand the archive to a task object whose start is called; the tasks report back
 * through UnZipFileCallBack. The serial store is serialNo.txt in the app files directory, holding
 * a Java-serialized List of HashMaps that saveSerialNo writes and readSerialNo and getSNbyTuid
 * read. unZipFileWithLicense and unZipLicensedFile extract every entry after checking its path,
 * then derive a vehicle directory from the archive name and have MakeLicense write LICENSE.DAT
 * there. All state is static and shared by every caller.
 */
package com.renvenix.golo.inspection.main;

import android.content.Context;

import com.renvenix.golo.inspection.interfaces.UnZipFileCallBack;
import com.mibevik.expedition.ndk.MakeLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.FileLookupTask;
import unnamed.SerialRecordTask;
import unnamed.UnZipArchiveTask;

public class UnZipFileUtils {
	/**
	 * Filled by unZipFiles and the context-taking unZipSingleFiles; empty until one of them runs.
	 */
	private static String serialNoPath = "";
	private static String baseDir = "";
	private static String zipName = "";
	/**
	 * Written only by unZipFileWithLicense, and only for a version without EOBD; eobdDir receives
	 * the EOBD case.
	 */
	private static String licenseDir = "";
	private static String eobdDir = "";

	/**
	 * Set by unZipFiles to temp plus the current time in milliseconds. unZipFileWithLicense reads
	 * it to locate dpusys.ini, so it holds the last value set, or empty before any unZipFiles
	 * call.
	 */
	private static String tempDirName = "";

	static {
		// An UnsatisfiedLinkError is swallowed, so the class still loads when the native library
		// is absent.
		try {
			System.loadLibrary("LICENSE");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	/**
	 * unzip file to dir that name by the zipName as the same
	 * 
	 * @param zipPath
	 *            the zip file path
	 * @param destDirPath
	 *            by base dir
	 * @param zipName
	 *            to save files dir name
	 */
	public static void unZipFiles(String zipPath, String destDirPath,
			String zipName, Context mContext, UnZipFileCallBack callBack) {

		// Only records the paths; the unpacking is left to UnZipArchiveTask after start. The
		// zipName parameter shadows the static field, which this method leaves unchanged.
		serialNoPath = mContext.getFilesDir().getAbsolutePath()
				+ "/serialNo.txt";
		baseDir = destDirPath;
		tempDirName = "temp" + System.currentTimeMillis();
		new UnZipArchiveTask(callBack, zipPath, zipName).start();

	}

	/**
	 * unzip file to dir that name by the zipName as the same
	 * 
	 * @param zipPath
	 *            the zip file path
	 * @param destDirPath
	 *            by base dir
	 * @param zipName
	 *            to save files dir name
	 */
	public static void unZipSingleFiles(String zipPath, String destDirPath,
			String zipName, Context mContext, UnZipFileCallBack callBack) {

		serialNoPath = mContext.getFilesDir().getAbsolutePath()
				+ "/serialNo.txt";
		baseDir = destDirPath;
		// Unlike unZipFiles, this stores zipName for getZipName and does not renew tempDirName.
		UnZipFileUtils.zipName = zipName;
		new SerialRecordTask(callBack, zipPath, zipName).start();

	}

	/**
	 * unzip single files to destination-directory that name by the filterName
	 * 
	 * @param zipPath
	 *            the zip file path
	 * @param destDirPath
	 *            destination Directory
	 * @param filterName
	 *            filter Name
	 * @param callBack
	 */
	public static void unZipSingleFiles(String zipPath, String destDirPath,
			String filterName, UnZipFileCallBack callBack) {

		// Touches no static field; everything the task needs is passed in.
		new FileLookupTask(callBack, zipPath, destDirPath, filterName).start();
	}

	/**
	 * copy file from sourceFileLocation to destFileLocation
	 * 
	 * @param sourceFileLocation
	 * @param destFileLocation
	 * @return true when success, false for fail
	 */
	public static boolean copyFile(String sourceFileLocation,
			String destFileLocation) {

		try {
			File file = new File(sourceFileLocation);
			// A missing source counts as success: the method returns true without creating the
			// destination. Any exception while opening, reading or writing returns false, and
			// try-with-resources closes both streams either way.
			if (file.exists()) {
				try (InputStream in = new FileInputStream(sourceFileLocation);
						FileOutputStream out = new FileOutputStream(destFileLocation)) {
					int bytesRead = 0;
					byte[] buffer = new byte[1444];
					while ((bytesRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, bytesRead);
					}
				}
			} else {
				return true;
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false for a path that does not exist; otherwise it dispatches on file versus
	 * directory.
	 */
	public static boolean DeleteFolder(String folderPath) {
		File file = new File(folderPath);
		if (!file.exists()) {
			return false;
		} else {
			if (file.isFile()) {
				return deleteFile(folderPath);
			} else {
				return deleteDirectory(folderPath);
			}
		}
	}

	/**
	 * delete file
	 * 
	 * @param fileName
	 * @return true means delete file success, false means delete fail
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// Returns false for directories and for missing paths, so it never removes a folder.
		if (file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * delete dir
	 * 
	 * @param dirPath
	 * @return true means delete dir success, false means delete fail
	 */
	public static boolean deleteDirectory(String dirPath) {
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		File dirFile = new File(dirPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// Deletes children depth-first and stops at the first failure, leaving the rest in place.
		// The directory itself goes last because File.delete cannot remove a non-empty directory.
		boolean flag = true;
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		return dirFile.delete();
	}

	/**
	 * 
	 * @param list
	 * @param filePath
	 * @return true means success , false means fail
	 */
	public static boolean saveSerialNo(List list, String filePath) {
		// Overwrites filePath with the serialized list. The list and its elements must be
		// Serializable, or writeObject throws and false is returned. Errors while closing are
		// ignored and still yield true.
		ObjectOutputStream objectOutputStream = null;
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(filePath);
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(list);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * get serial number list form file
	 * 
	 * @param filePath
	 * @return null means error
	 */
	public static List readSerialNo(String filePath) {
		ObjectInputStream objectInputStream = null;
		FileInputStream inputStream = null;
		// Returns the stored list only when the file holds a List; a read error or any other
		// stored type gives null.
		List list = new ArrayList();
		try {

			inputStream = new FileInputStream(filePath);
			objectInputStream = new ObjectInputStream(inputStream);
			Object object = objectInputStream.readObject();
			if (object instanceof List) {
				list = (List) object;
				return list;
			}
		} catch (Exception e) {
			return null;

		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * look up the serial number entry stored for the given tuid
	 * 
	 * @param mContext
	 * @param tuid
	 * @return the stored value, or an empty string when none is found
	 */
	public static String getSNbyTuid(Context mContext, String tuid) {
		// Reads the same store as readSerialNo, at the fixed path in the files directory.
		String filePath = mContext.getFilesDir().getAbsolutePath()
				+ "/serialNo.txt";
		ObjectInputStream objectInputStream = null;
		FileInputStream inputStream = null;
		List list = new ArrayList();
		try {

			inputStream = new FileInputStream(filePath);
			objectInputStream = new ObjectInputStream(inputStream);
			Object object = objectInputStream.readObject();
			if (object instanceof List) {
				list = (List) object;
				// Scans the list in order and returns the value of the first map that contains the
				// tuid; DiagEnter expects that value as serial,directory. A missing file, any read
				// or cast error, or no match all give an empty string.
				for (int i = 0; i < list.size(); i++) {
					if (((HashMap) list.get(i)).containsKey(tuid)) {
						return (String) ((HashMap) list.get(i)).get(tuid);
					}
				}
			}
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
		return "";
	}

	/**
	 * get zip name
	 * 
	 * @return
	 */
	public static String getZipName() {
		// Last value set by the context-taking unZipSingleFiles or by setZipName.
		return zipName;
	}

	/**
	 * set zip name
	 */
	public static void setZipName(String zipName) {
		UnZipFileUtils.zipName = zipName;
	}

	public static String getBaseDir() {
		return baseDir;
	}

	public static void setBaseDir(String baseDir) {
		UnZipFileUtils.baseDir = baseDir;
	}

	public static String getTempDirName() {
		return tempDirName;
	}

	/**
	 * Extracts every entry under pathName and, when licenseable is true, writes LICENSE.DAT for
	 * the vehicle named by the archive's file name.
	 */
	public static void unZipFileWithLicense(String zipPath, String pathName,
			boolean licenseable, String vcicBaseDir) throws IOException {
		String licensePath;
		String licensePathValue;
		File zipFile = new File(zipPath);
		ZipFile zipFile2 = new ZipFile(zipFile);
		String[] signNameList = null;
		// signNameList stays null when the path has no slash or ends in one; the license step is
		// then skipped.
		int index = zipPath.lastIndexOf("/");
		if (index != -1 && index + 1 < zipPath.length()) {
			signNameList = zipPath
					.substring(zipPath.lastIndexOf("/") + 1, zipPath.length())
					.split("_");
		}
		Enumeration<?> enumeration = zipFile2.entries();
		// Closing the archive also closes the entry stream that an error leaves open.
		try {
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				InputStream input = zipFile2.getInputStream(zipEntry);
				licensePath = String.format("%s%s%s", pathName, File.separator,
						zipEntry.getName());
				// Checked before any directory or file is created, so an entry that resolves
				// outside pathName aborts the whole extraction with an IOException; entries
				// already written remain.
				checkEntryPath(pathName, licensePath);
				// For a directory entry such as sub/, the path ends in a separator, so this
				// substring is the directory itself: mkdirs creates it and the isDirectory check
				// below skips writing.
				String filePath = licensePath.substring(0,
						licensePath.lastIndexOf(File.separator));
				File file1 = new File(filePath);
				if (!file1.exists()) {
					file1.mkdirs();
				}
				File ofile = new File(licensePath);
				if (!ofile.isDirectory()) {
					try (OutputStream output = new FileOutputStream(licensePath)) {
						byte buffer[] = new byte[1024];
						int temp = 0;
						while ((temp = input.read(buffer)) > 0) {
							output.write(buffer, 0, temp);
						}
					}
				}
				input.close();
			}
		} finally {
			zipFile2.close();
		}
		if (licenseable) {
			MakeLicense lic = new MakeLicense();
			if ((signNameList != null) && (signNameList.length >= 3)) {
				// Worked example: AA_BB_CC_DD_EE.zip splits into five parts, giving model CC.DD
				// and version AA_BB. The last part, which still carries the extension, is not
				// used.
				String model = signNameList[signNameList.length - 3] + "."
						+ signNameList[signNameList.length - 2];
				String version = "";
				for (int i = 0; i < signNameList.length - 3; i++) {
					if (i == signNameList.length - 4) {
						version += signNameList[i];
					} else {
						version += signNameList[i] + "_";
					}
				}
				// vcicBaseDir is joined with no separator, so it must end with one for the path to
				// land inside it.
				String licenseDir = String.format("%sCR_VII/VEHICLES/%s/%s",
						vcicBaseDir, version, model);
				licensePathValue = String
						.format("%s/LICENSE.DAT", licenseDir);
				lic.autoMakeLicense(zipPath, licensePathValue);
				// The local licenseDir shadows the static field, hence the class-qualified name
				// when storing it.
				if (!version.contains("EOBD")) {
					UnZipFileUtils.licenseDir = licenseDir;
				} else {
					eobdDir = licenseDir;
				}
				// The source path joins pathName and tempDirName directly, using the tempDirName
				// from the latest unZipFiles. copyFile returns true and copies nothing when that
				// file is absent.
				copyFile(pathName + tempDirName + "/dpusys.ini", licenseDir
						+ "/dpusys.ini");
			}
		}
	}

	private static void checkEntryPath(String pathName, String entryPath)
			throws IOException {
		// Canonical paths resolve .. segments and symbolic links before the comparison. The prefix
		// gets a trailing separator, so for base /data/app a target /data/app2/x is rejected while
		// /data/app/x passes.
		String base = new File(pathName).getCanonicalPath();
		String target = new File(entryPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target dir: "
					+ entryPath);
		}
	}

	/**
	 * Empty until unZipFiles or the context-taking unZipSingleFiles runs.
	 */
	public static String getSerialNoPath() {
		return serialNoPath;
	}

	public static String getLicenseDir() {
		return licenseDir;
	}

	public static String getEobdDir() {
		return eobdDir;
	}

	/**
	 * Same extraction as unZipFileWithLicense, but license generation always runs and the vehicle
	 * directory is built under pathName.
	 */
	public static String unZipLicensedFile(String zipPath, String pathName)
			throws IOException {
		File zipFile = new File(zipPath);
		ZipFile zipFile2 = new ZipFile(zipFile);
		String[] signNameList = null;
		int index = zipPath.lastIndexOf("/");
		if (index != -1 && index + 1 < zipPath.length()) {
			signNameList = zipPath
					.substring(zipPath.lastIndexOf("/") + 1, zipPath.length())
					.split("_");
		}
		Enumeration<?> enumeration = zipFile2.entries();
		// Closing the archive also closes the entry stream that an error leaves open.
		try {
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				InputStream input = zipFile2.getInputStream(zipEntry);
				String licensePath = String.format("%s%s%s", pathName,
						File.separator, zipEntry.getName());
				checkEntryPath(pathName, licensePath);
				File file1 = new File(licensePath.substring(0,
						licensePath.lastIndexOf(File.separator)));
				if (!file1.exists()) {
					file1.mkdirs();
				}
				File ofile = new File(licensePath);
				if (!ofile.isDirectory()) {
					try (OutputStream output = new FileOutputStream(licensePath)) {
						byte buffer[] = new byte[1024];
						int temp = 0;
						while ((temp = input.read(buffer)) > 0) {
							output.write(buffer, 0, temp);
						}
					}
				}
				input.close();
			}
		} finally {
			zipFile2.close();
		}
		String licenseDir = "";
		MakeLicense lic = new MakeLicense();
		if ((signNameList != null) && (signNameList.length >= 3)) {
			// Worked example: AA_BB_CC_DD.zip gives model AA and version BB.CC, so the license
			// goes to pathName/CR_VII/VEHICLES/AA/BB.CC/LICENSE.DAT.
			String model = signNameList[0];
			String version = signNameList[1] + "." + signNameList[2];
			licenseDir = String.format("%s/CR_VII/VEHICLES/%s/%s", pathName,
					model, version);
			String licensePathValue = String.format("%s/LICENSE.DAT",
					licenseDir);
			// The result of autoMakeLicense is only printed. The caller gets the directory whether
			// or not it succeeded, or an empty string when the name has fewer than three parts.
			boolean isOk = lic.autoMakeLicense(zipPath, licensePathValue);
			System.out.println("isOk: " + isOk);
		}
		return licenseDir;
	}
}
