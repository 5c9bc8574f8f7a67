/*
 * Holds a header byte array and a payload byte array, both set by package code after construction.
 */
package unnamed;

final class RawPacket {
    byte[] header;
    byte[] payload;

    RawPacket(DiagResultParser result) {
    }
}
