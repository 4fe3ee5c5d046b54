/*
 * Declares conversion between byte-array regions at given offsets, plus the block size of each
 * side.
 */
package com.altarel.IMP.base64;

public interface Translator {

	public int encode(byte[] in, int inPos, int len, byte[] out, int outPos);

	public int decode(byte[] in, int inPos, int len, byte[] out, int outPos);

	public int getEncodedBlockSize();

	public int getDecodedBlockSize();
}
