/*
 * Extracts the file named by the base directory plus the serial key from a licensed zip, then
 * records that serial in the saved serial-number list. The list is read from getSerialNoPath, an
 * earlier entry for the same key is dropped, a one-entry map from key to zip name and extracted
 * file name is appended, and the list is written back. A missing name, a false save result or any
 * exception ends in onUnZipFileFailed.
 */
package unnamed;

import com.renvenix.golo.inspection.interfaces.UnZipFileCallBack;
import com.renvenix.golo.inspection.main.UnZipFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SerialRecordTask extends Thread {
    private final UnZipFileCallBack callback;

    private final String zipPath;
    private final String serialKey;

    public SerialRecordTask(UnZipFileCallBack callBack, String zipPath, String serialKey) {
        this.callback = callBack;
        this.zipPath = zipPath;
        this.serialKey = serialKey;
    }

    @Override
    public final void run() {
        this.callback.onUnZipFileing();
        try {
            final String localFileName = UnZipFileUtils.unZipLicensedFile(this.zipPath, UnZipFileUtils.getBaseDir() + this.serialKey);

            if ((localFileName == null) || localFileName.equalsIgnoreCase("null") || (localFileName.length() <= 0)) {
                this.callback.onUnZipFileFailed();
                return;
            }
            // 加载原有序列号
            List<HashMap<String, String>> list = UnZipFileUtils.readSerialNo(UnZipFileUtils.getSerialNoPath());
            // 原有序列号为空
            if (list == null) {
                // A null list is treated as empty, so the first saved serial becomes its only
                // entry.
                list = new ArrayList<HashMap<String, String>>();
            }

            // Only the first map holding the key is removed; breaking right after the remove
            // avoids index shifting, but a second duplicate would stay.
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> map = list.get(i);
                if (map.containsKey(this.serialKey)) {
                    list.remove(i);
                    break;
                }
            }

            HashMap<String, String> map = new HashMap<String, String>();
            if (UnZipFileUtils.getLicenseDir().length() > 0) {
                // The value joins zip name and file name with a comma, so zip name car and file
                // x.bin give "car,x.bin".
                map.put(this.serialKey, UnZipFileUtils.getZipName() + "," + localFileName);
            } else {
                map.put(this.serialKey, UnZipFileUtils.getZipName() + "," + localFileName);
            }
            if (!list.contains(map)) {
                list.add(map);
            }
            final boolean ret = UnZipFileUtils.saveSerialNo(list, UnZipFileUtils.getSerialNoPath());
            if (!ret) {
                this.callback.onUnZipFileFailed();
                return;
            }
            this.callback.onUnZipFileFinish(this.zipPath, localFileName);
        } catch (final Exception e) {
            this.callback.onUnZipFileFailed();
        }
    }
}
