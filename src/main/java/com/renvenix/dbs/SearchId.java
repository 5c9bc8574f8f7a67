/*
 * Declares three native methods; their bodies live outside Java.
 */
package com.renvenix.dbs;

public class SearchId {
    public native void ggpClose();

    public native int ggpOpen(String str);

    public native byte[] getTextFromLibReturnByte(int i, int i2);
}
