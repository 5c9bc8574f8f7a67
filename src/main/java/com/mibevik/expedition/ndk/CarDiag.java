/*
 * Loads six native libraries, DIAG, COMM_ABSTRACT_LAYER, DEVICEID, STD, SearchId and LICENSE, in
 * that order when the class is first initialized, and declares the native method setDiagModeJNI.
 * Each load has its own try block, so a missing library is only logged and the remaining loads
 * still run. The class therefore initializes even if no library loads, and calling setDiagModeJNI
 * with no loaded native implementation throws UnsatisfiedLinkError.
 */
package com.mibevik.expedition.ndk;

import unnamed.DiagProtocol;

public class CarDiag {

    public native static void setDiagModeJNI(byte[] ad, int b);

    static {
        try {
        	DiagProtocol.logDebug("---------> 加载 DIAG.");
            // System.loadLibrary takes the bare name and maps it to the platform file name, such
            // as libDIAG.so on Android.
            System.loadLibrary("DIAG");
            DiagProtocol.logDebug("---------> 加载 DIAG success.");
        } catch (UnsatisfiedLinkError e) {
        	DiagProtocol.logDebug("---------> 加载 DIAG 失败.");
        }
        try {
        	DiagProtocol.logDebug("---------> 加载 COMM_ABSTRACT_LAYER.");
            System.loadLibrary("COMM_ABSTRACT_LAYER");
            DiagProtocol.logDebug("---------> 加载 COMM_ABSTRACT_LAYER success.");
        } catch (UnsatisfiedLinkError e) {
        	DiagProtocol.logDebug("---------> 加载 COMM_ABSTRACT_LAYER 失败.");
        }
        try {
        	DiagProtocol.logDebug("---------> 加载 DEVICEID.");
            System.loadLibrary("DEVICEID");
            DiagProtocol.logDebug("---------> 加载 DEVICEID success.");
        } catch (UnsatisfiedLinkError e) {
        	DiagProtocol.logDebug("---------> 加载 DEVICEID 失败.");
        }
        try {
        	DiagProtocol.logDebug("---------> 加载 STD.");
            System.loadLibrary("STD");
            DiagProtocol.logDebug("---------> 加载 STD success.");
        } catch (UnsatisfiedLinkError e) {
        	DiagProtocol.logDebug("---------> 加载 STD 失败.");
        }
        try {
        	DiagProtocol.logDebug("---------> 加载 SearchId.");
            System.loadLibrary("SearchId");
            DiagProtocol.logDebug("---------> 加载 SearchId success.");
        } catch (UnsatisfiedLinkError e) {
        	DiagProtocol.logDebug("---------> 加载 SearchId 失败.");
        }
        try {
        	DiagProtocol.logDebug("---------> 加载 LICENSE.");
            System.loadLibrary("LICENSE");
            DiagProtocol.logDebug("---------> 加载 LICENSE success.");
        } catch (UnsatisfiedLinkError e) {
        	DiagProtocol.logDebug("---------> 加载 LICENSE 失败.");
        }
    }
}
