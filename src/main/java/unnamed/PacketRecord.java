/*
 * Holds a header byte array and an untyped list of entries, both set by package code after
 * construction.
 */
package unnamed;

import java.util.ArrayList;

final class PacketRecord {
    byte[] header;
    ArrayList entries;

    PacketRecord(DiagResultParser result) {
    }
}
