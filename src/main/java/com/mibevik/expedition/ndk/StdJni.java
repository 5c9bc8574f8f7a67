package com.mibevik.expedition.ndk;

/**
 * Native state shared with the diagnosis engine in libDIAG: the vehicle path it works in and the
 * state code of the last exchange with the connector.
 */
public class StdJni {

    static {
        try {
            System.loadLibrary("DIAG");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public native void setStateCode(int code);

    public native void setCallbackEnv(String path);
}
