/*
 * Stands in for com.ibm.misc.HexDumpEncoder (hex dumps in trace output): the JDK's
 * sun.security.util.HexDumpEncoder, whose encode(byte[]) it inherits.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
