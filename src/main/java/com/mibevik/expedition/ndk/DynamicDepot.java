package com.mibevik.expedition.ndk;

/**
 * Entry of the native diagnosis engine in libDIAG. DiagnoseMain runs one whole session and calls
 * back into CToJava; it returns when the session ends.
 */
public class DynamicDepot {

    static {
        try {
            System.loadLibrary("DIAG");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public native void DiagnoseMain();
}
