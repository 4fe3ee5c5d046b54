package com.altarel.mobile.metaparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SynchsafeIntegerTest
{
    @Test
    public void decodesSevenBitBytesOfAnId3Size()
    {
        // An ID3v2 tag size: each byte carries 7 bits, the high byte first.
        byte[] size = {0x00, 0x00, 0x02, 0x01};
        assertEquals(2 * 128 + 1, SynchsafeInteger.decode(size, 0, 4, 7));
    }

    @Test
    public void readsBytesAboveSeventyFourUnsigned()
    {
        byte[] frameSize = {0x7f, (byte) 0xff};
        assertEquals(0x7fff, SynchsafeInteger.decode(frameSize, 0, 2, 8));
    }
}
