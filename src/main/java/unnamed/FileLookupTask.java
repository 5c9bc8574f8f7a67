/*
 * Worker thread that extracts one entry, named by prefix followed by suffix, from a licensed zip
 * and reports through an UnZipFileCallBack. onUnZipFileing fires first, then onUnZipFileFailed or
 * onUnZipFileFinish, with the zip path and the extracted file name on success.
 */
package unnamed;

import com.renvenix.golo.inspection.interfaces.UnZipFileCallBack;
import com.renvenix.golo.inspection.main.UnZipFileUtils;

public final class FileLookupTask extends Thread {
    private final UnZipFileCallBack callback;

    private final String zipPath;
    private final String prefix;
    private final String suffix;

    public FileLookupTask(UnZipFileCallBack callBack, String zipPath, String prefix, String suffix) {
        this.callback = callBack;
        this.zipPath = zipPath;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public final void run() {
        this.callback.onUnZipFileing();
        try {
            final String localFileName = UnZipFileUtils
                    .unZipLicensedFile(this.zipPath, this.prefix + this.suffix);
            // A null result, the text "null" in any letter case, or an empty name counts as
            // failure, so a result of "NULL" takes the failure path.
            if ((localFileName == null) || localFileName.equalsIgnoreCase("null")
                    || (localFileName.length() <= 0)) {
                this.callback.onUnZipFileFailed();
                return;
            }
            this.callback.onUnZipFileFinish(this.zipPath, localFileName);
        } catch (final Exception e) {
            this.callback.onUnZipFileFailed();
        }
    }
}
