package com.altarel.IMP.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface that defines the encoding and decoding of data.
 */
public interface Encoder
{

	/**
	 * Encodes the specified data.
	 * 
	 * @param in The data to encode. 
	 * @param inPos The start position of the data to encode. 
	 * @param inAvail The amount of data to encode.  The length of data to encode may be less than the length of data passed in.  
	 * @param out The output stream into which data should be encoded.
	 * @return The length of data encoded.
	 * @throws IOException
	 */
	int encode(byte[] in, int inPos, int inAvail, OutputStream out) throws IOException;
		
	/**
	 * Decodes the specified data from a byte array.
	 * 
	 * @param in The data to decode. 
	 * @param inPos The start position of the data to decode. 
	 * @param inAvail The amount of data to decode. 
	 * @param out The output stream into which data should be decoded.
	 * @return The length of data decoded.
	 * @throws IOException
	 */
	int decode(byte[] in, int inPos, int inAvail, OutputStream out) throws IOException;
	
	/**
	 * Decodes the specified data from an encoded string.
	 * 
	 * @param encoded The data to decode. 
	 * @param out The output stream into which data should be decoded.
	 * @return The length of data decoded.
	 * @throws IOException
	 */
	int decode(String encoded, OutputStream out) throws IOException;	
}
