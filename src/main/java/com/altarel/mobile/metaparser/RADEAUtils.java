package com.altarel.mobile.metaparser;

/**
 * Contains miscellaneous global constants and utility functions used by 
 * the metadata parser. 
 **/
public final class RADEAUtils
{
    private static final long INT_TO_LONG_MASK = 0x0ffffffffL;
    private static final int BITS_PER_BYTE = 8;

    public static final int LEN_TAG = 4;
    public static final int LEN_LENGTH = 4;

    public static final int LICENSE_LENGTH = 72;
    /** byte array containing the <B>SHARED_KEY:</B> */
    public static final byte []  SHARED_KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /** byte array containing the <B>CHALLENGE:</B> */
    public static final byte [] CHALLENGE = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int KEY_BYTES = 16;
    public static final int USER_KEY_LENGTH = KEY_BYTES*2;
    private static final int XOR_KEY_LENGTH = 8;

    public static final int LONG_32_BYTES = Integer.SIZE / BITS_PER_BYTE;
    public static final int LONG_64_BYTES = Long.SIZE / BITS_PER_BYTE;
    public static final int INT_16_BYTES = Short.SIZE / BITS_PER_BYTE;

    public static final int BUFFER_BYTES = 128;
    public static final int INPUT_BUFFER = BUFFER_BYTES * 16;
    public static final int OUTPUT_BUFFER = 2064;

    public static final int EA_HEADER_LENGTH = 72;
    public static final int EA_BOX_NAME_OFFSET = 0;
    public static final int EA_VERSION_OFFSET = 4;
    public static final int EA_SEQUENCE_OFFSET = 8;
    public static final int EA_DOMAIN_OFFSET = 12;
    public static final int EA_PARENT_OFFSET = 16;
    public static final int EA_LICENSE_OFFSET = 20;
    private static final int EA_FILE_BYTES = 12;

    public static final int ENC_TYPE_AES = 0;
    public static final int ENC_TYPE_RC4 = 1;

    public static final int RAD_SIZE_OFFSET = 0;
    public static final int RAD_BOX_NAME_OFFSET = 4;
    public static final int RAD_DOMAIN_ID_OFFSET = 8;
    public static final int RAD_VERSION_OFFSET = 12;
    public static final int RAD_FIRSTBOX_OFFSET = 16;
    
    public static final int RAD_ENC_TYPE_OFFSET = 20;
    public static final int RAD_ENC_RESET_OFFSET = 21;
    public static final int RAD_ENCRYPTION_OFFSET = 22;

    public static final int RAD_LICENSE_ID_OFFSET = 24;

    public static final int RAD_TRACK_ID_OFFSET = 28;
    public static final int RAD_ALBUM_ID_OFFSET = 32;
    public static final int RAD_ARTIST_ID_OFFSET = 36;

    static
    {
        new RADEAUtils();
    }
    
    // no instances
    private RADEAUtils() 
    {
        // do nothing
    }

    /**
     * Compares 2 byte arrays for the specified number of bytes.
     * 
     * @param ba1 first byte array to compare
     * @param offs1 the offset of the first byte to compare within ba1
     * @param ba2 second byte array to compare 
     * @param offs2 the offset of the first byte to compare within ba2
     * @param len number of bytes to compare
     * 
     * @return  <B>true</B> if all bytes compare the same; <B>false</B> otherwise
     **/
    public static boolean compareBytes(byte [] ba1, int offs1, byte [] ba2, int offs2, int len) 
    {
    	for (int i = 0; i < len; i++) {
    		if (ba1[offs1++] != ba2[offs2++]) {
    			return false;
    		}
    	}
        return true;
    }
    
    /**
     * Retrieves a 16-bit unsigned integer from a byte array.
     *
     * @param buf the byte array
     * @param ofs the offset within the byte array
     * @return the 16-bit unsigned integer as an <B>int</B>
     **/
    public static int getUnsigned16(byte [] buf, int ofs) 
    {
        return ( ((buf[ofs]   & 0x00FF) << BITS_PER_BYTE)
                | ((buf[ofs+1] & 0x00FF)                 ) );
        
    }

    /**
     * Retrieves a 32-bit unsigned quantity and stores it in a <B>long</B>.   The byte
     * content of the argument is not checked.
     * 
     * @param  buf the input byte array
     * @param  ofs the offset within the byte array
     * 
     * @return the unsigned number
     **/
    public static long getUnsigned32(byte [] buf, int ofs) 
    {
        return (( (buf[ofs++] & 0xFFL)  << (BITS_PER_BYTE*3))
                | ( (buf[ofs++] & 0xFFL)  << (BITS_PER_BYTE*2))
                | ( (buf[ofs++] & 0xFFL)  << (BITS_PER_BYTE*1))
                | ( (buf[ofs++] & 0xFFL)                  ));
    }

    /**
     * Retrieves an <B>int</B> value in Java signed format, suitable for use in arithmetic
     * operations, from a byte array.
     * 
     * @param buf byte array to read from
     * @param ofs starting offset
     * @return the integer value
     **/
    public static int getSigned32(byte [] buf, int ofs) 
    {
        return (( buf[ofs++] & 0x0FF) << (BITS_PER_BYTE*3))
                | ( (buf[ofs++] & 0x0FF) << (BITS_PER_BYTE*2))
                | ( (buf[ofs++] & 0x0FF) << (BITS_PER_BYTE*1))
                | ( (buf[ofs++] & 0x0FF));
    }

    /**
     * Retrieves a 31-bit or less positive quantity and stores it in an <B>int</B>.  Throws
     * an <B>InternalException</B> if bit 31 is set.
     * 
     * @param  buf the input byte array
     * @param  ofs the offset within the byte array
     * 
     * @return the unsigned number
     * @throws InternalException if bit 31 is set
     **/
    public static int getUnsigned31(byte [] buf, int ofs) 
    {
        int ret = getSigned32(buf,ofs);
        if (ret < 0) throw new InternalException(1, "negative 32 bit integer "+ret);
        return ret;
    }

    /**
     * Returns the signed 64-bit quantity stored in the given byte array, which 
     * is assumed to be in big-endian form.
     * 
     * @param buf the byte array to get the 64-bit integer from
     * @param ofs the offset within the byte array to get the 64-bit integer from
     * @return a <B>long</B> representation of the signed 64-bit integer.
     **/
    public static long getSigned64(byte [] buf, int ofs) 
    {
        long ret = ( (((long) (buf[ofs++] & 0x0FF)) << (BITS_PER_BYTE*2))
                    | (((long) (buf[ofs++] & 0x0FF)) << (BITS_PER_BYTE*1))
                    | (((long) (buf[ofs++] & 0x0FF) )) );
        ret = (ret<<24) | ( (((long) (buf[ofs++] & 0x0FF)) << (BITS_PER_BYTE*2))
                | (((long) (buf[ofs++] & 0x0FF)) << (BITS_PER_BYTE*1))
                | (((long) (buf[ofs++] & 0x0FF) )) );
        ret = (ret<<16) | ( (((long) (buf[ofs++] & 0x0FF)) << (BITS_PER_BYTE*1))
                | (((long) (buf[ofs++] & 0x0FF) )) );
        return ret;
    }

    /**
     * Loads a byte array with the input 16-bit integer, in a big-endian format. 
     * 
     * @param buf the byte array to load.
     * @param n the 16-bit integer value loaded into this byte array. 
     *                     This parameter can be signed or unsigned. 
     * @param ofs the offset within the buffer array to load the 16-bit integer into.
     **/
    public static void setUnsigned16(byte [] buf, int n, int ofs) 
    {
        buf[ofs++] = (byte) (n >> 8);
        buf[ofs]   = (byte) n;
    }

    /**
     * Loads a byte array with the input 32-bit (or smaller) unsigned integer.  It 
     * is assumed that the <B>int</B> value has not more than 32 bits of information.
     * The caller should not pass in a <B>long</B> value with more than 32 bits of 
     * information.
     * 
     * @param buf the byte array to load.
     * @param n the 32-bit unsigned integer to store in the byte array.
     * @param ofs the offset within the buffer array to load the 32-bit integer into.  
     *
     **/
    public static void setUnsigned32(byte [] buf, long n, int ofs) 
    {
        setSigned32(buf, (int) n, ofs);
    }

    /**
     * Loads a byte array with the input 32-bit signed integer, in a big-endian format.
     * 
     * @param buf the byte array to load.
     * @param n the 32-bit signed integer to store in the byte array.
     * @param ofs the offset within the buffer array to load the 32-bit integer into.  
     *
     **/
    public static void setSigned32(byte [] buf, int n, int ofs) 
    {
        int x = n;
        buf[ofs +3] = (byte) (x); x >>= 8;
        buf[ofs +2] = (byte) (x); x >>= 8;
        buf[ofs +1] = (byte) (x); x >>= 8;
        buf[ofs +0] = (byte) (x);
    }

    /**
     * Loads a byte array with the input 64-bit integer, in a big-endian format.
     * 
     * @param buf the byte array to load.
     * @param n the 64-bit integer to store in the byte array.
     * @param ofs the offset within the buffer array to load the 64-bit integer into.  
     *
     **/
    public static void setSigned64(byte [] buf, long n, int ofs) 
    {
        int xLow = (int) n;  n >>= 32;
        int xHigh = (int) n; 
        buf[ofs +7] = (byte) (xLow); xLow >>= 8;
        buf[ofs +6] = (byte) (xLow); xLow >>= 8;
        buf[ofs +5] = (byte) (xLow); xLow >>= 8;
        buf[ofs +4] = (byte) (xLow); 
        buf[ofs +3] = (byte) (xHigh); xHigh >>= 8;
        buf[ofs +2] = (byte) (xHigh); xHigh >>= 8;
        buf[ofs +1] = (byte) (xHigh); xHigh >>= 8;
        buf[ofs +0] = (byte) (xHigh);
    }

    /**
     * XORs 16 bytes of userKey, starting at ofs, in place with the first 16 bytes of buffer.
     * @param userKey the bytes to modify
     * @param ofs the offset of the first byte to modify
     * @param buffer the key bytes
     */
    public static void xor16(byte [] userKey, int ofs, byte [] buffer)
    {
        // unrolled loop
        userKey[ofs++] ^= buffer[0];
        userKey[ofs++] ^= buffer[1];
        userKey[ofs++] ^= buffer[2];
        userKey[ofs++] ^= buffer[3];
        userKey[ofs++] ^= buffer[4];
        userKey[ofs++] ^= buffer[5];
        userKey[ofs++] ^= buffer[6];
        userKey[ofs++] ^= buffer[7];
        userKey[ofs++] ^= buffer[8];
        userKey[ofs++] ^= buffer[9];
        userKey[ofs++] ^= buffer[10];
        userKey[ofs++] ^= buffer[11];
        userKey[ofs++] ^= buffer[12];
        userKey[ofs++] ^= buffer[13];
        userKey[ofs++] ^= buffer[14];
        userKey[ofs++] ^= buffer[15];
    }
    
    /**
     * XORs len bytes of userKey, starting at ofs, in place with buffer,
     * repeating buffer as often as needed.
     * @param userKey the bytes to modify
     * @param ofs the offset of the first byte to modify
     * @param len the number of bytes to modify
     * @param buffer the key bytes
     */
    public static void xor(byte [] userKey, int ofs, int len, byte [] buffer)
    {
        int bufferIndex=0;
        for (int x=0; x < len; x++)
        {
            userKey[x+ofs] ^= buffer[bufferIndex];
            bufferIndex = (bufferIndex+1)%buffer.length;
        }
    }

}
