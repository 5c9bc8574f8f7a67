/*
 * Unpacks a licensed zip in two stages and records it under a serial number, reporting through an
 * UnZipFileCallBack. It first changes the shared UnZipFileUtils zip name and base directory, so
 * every later path uses them. The outer zip goes to a temporary folder, each inner file is
 * extracted into the base directory, and the folder is removed before the serial list is updated
 * and saved.
 */
package unnamed;

import com.renvenix.golo.inspection.interfaces.UnZipFileCallBack;
import com.renvenix.golo.inspection.main.UnZipFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class UnZipArchiveTask extends Thread {
    private final UnZipFileCallBack callback;
    private final String zipPath;

    private final String serialKey;

    public UnZipArchiveTask(UnZipFileCallBack callBack, String zipPath, String serialNo) {
        this.callback = callBack;
        this.zipPath = zipPath;
        this.serialKey = serialNo;
    }

    @Override
    public final void run() {
        this.callback.onUnZipFileing();
        final int index = this.zipPath.lastIndexOf("/");
        final int index2 = this.zipPath.lastIndexOf(".");
        // The zip name is the text between the last slash and the last dot, so /sdcard/a/car.zip
        // gives car and adds car/ to the base directory; without a slash or dot, or with nothing
        // between them, both stay unchanged.
        if ((index != -1) && (index2 != -1) && (index2 > (index + 1))) {
            UnZipFileUtils.setZipName(this.zipPath.substring(index + 1, index2));
            if ((UnZipFileUtils.getZipName() != null) && (UnZipFileUtils.getZipName().length() > 0)) {
                UnZipFileUtils.setBaseDir(UnZipFileUtils.getBaseDir() + UnZipFileUtils.getZipName() + "/");
            }
        }
        final String targetDir = UnZipFileUtils.getBaseDir() + UnZipFileUtils.getTempDirName();
        try {
            UnZipFileUtils.unZipFileWithLicense(this.zipPath, targetDir, false, UnZipFileUtils.getBaseDir());
            final File targetFolder = new File(targetDir);
            final String[] fileNames = targetFolder.list();
            if ((fileNames != null) && (fileNames.length > 0)) {
                for (int i = 0; i < fileNames.length; i++) {
                    final String fileName = fileNames[i];
                    // dpusys.ini is not extracted as an inner archive.
                    if (!fileName.equalsIgnoreCase("dpusys.ini")) {
                        UnZipFileUtils.unZipFileWithLicense(targetDir + "/" + fileName, UnZipFileUtils.getBaseDir(), true, UnZipFileUtils.getBaseDir());
                    }
                }
            }
            UnZipFileUtils.DeleteFolder(targetDir);
            // 加载原有序列号
            List<HashMap<String, String>> list = UnZipFileUtils.readSerialNo(UnZipFileUtils.getSerialNoPath());
            // 原有序列号为空
            if (list == null) {
                list = new ArrayList<HashMap<String, String>>();
            }

            // 判断序列号中是否存在
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> map = list.get(i);

                if (map.containsKey(this.serialKey)) {
                    list.remove(i);
                    break;
                }
            }

            HashMap<String, String> map = new HashMap<String, String>();
            // The serial maps to the zip name plus the license directory, or plus getEobdDir when
            // the license directory is empty.
            if (UnZipFileUtils.getLicenseDir().length() > 0) {
                map.put(this.serialKey, UnZipFileUtils.getZipName() + "," + UnZipFileUtils.getLicenseDir());
            } else {
                map.put(this.serialKey, UnZipFileUtils.getZipName() + "," + UnZipFileUtils.getEobdDir());
            }
            if (!list.contains(map)) {
                list.add(map);
            }
            boolean ret = UnZipFileUtils.saveSerialNo(list, UnZipFileUtils.getSerialNoPath());
            if (!ret) {
                this.callback.onUnZipFileFailed();
                return;
            }
            // On success the callback gets the base directory, which already includes the zip
            // name.
            this.callback.onUnZipFileFinish(this.zipPath, UnZipFileUtils.getBaseDir());
        } catch (Exception e) {
            this.callback.onUnZipFileFailed();
        }
    }
}
