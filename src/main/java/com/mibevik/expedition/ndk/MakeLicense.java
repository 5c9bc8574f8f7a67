package com.mibevik.expedition.ndk;

/**
 * Native licence maker in libLICENSE, loaded by UnZipFileUtils. autoMakeLicense writes the licence
 * of the package at zipPath to licensePath and tells whether it did.
 */
public class MakeLicense {
    public native boolean autoMakeLicense(String zipPath, String licensePath);
}
