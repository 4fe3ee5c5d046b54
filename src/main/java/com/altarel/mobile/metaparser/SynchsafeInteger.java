package com.altarel.mobile.metaparser;

/**
 * Functions to encode and decode integers using special synchsafe integer 
 * encoding schemes.
 **/
public final class SynchsafeInteger
{
    // no instances
    private SynchsafeInteger() 
    {
    }

    /**
     * Decodes a value from a byte array stored in synchsafe form.
     * 
     * @param b the byte array containing the synchsafe integer.
     * @param off the offset within the byte array to start
     * @param len number of bytes to decode
     * @param shift number of bits each byte contributes to the value
     * 
     * @return a <B>long</B> containing the synchsafe integer.
     **/
    public static long decode(byte [] b, int off, int len, int shift) 
    {
        long ret = 0;
        int bytesDone = 0;

        for (int i = len-1; i >= 0; i--) {
            long temp = b[off+i];
            if (temp < 0)
                temp += 256;
            ret += temp << (bytesDone*shift);
            bytesDone++;
         }
         return(ret);
    }
}
