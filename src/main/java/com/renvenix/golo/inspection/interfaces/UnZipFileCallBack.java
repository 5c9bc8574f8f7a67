/*
 * Callbacks reporting that unzipping is running, has finished in a directory, or has failed.
 */
package com.renvenix.golo.inspection.interfaces;

public interface UnZipFileCallBack {

    void onUnZipFileFinish(String destDirPath, String filterName);

    void onUnZipFileFailed();

    void onUnZipFileing();
}
