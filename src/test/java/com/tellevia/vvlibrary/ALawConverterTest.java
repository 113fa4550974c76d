package com.tellevia.vvlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// expected codes worked out by hand from the converter: (segment << 4 | 4 quantisation bits) ^ mask
public class ALawConverterTest
{
  private static int alaw(int audioWord)
  {
    // Masked to compare codes as 0..255.
    return ALawConverter.ConvertLinear16ToALaw8(audioWord) & 0xFF;
  }

  @Test
  public void segmentFollowsTheMagnitude()
  {
    assertEquals(0x55, alaw(0));        // 0 >> 3 = 0: segment 0
    assertEquals(0x53, alaw(100));      // 12: segment 0, 12 >> 1 = 6
    assertEquals(0x4C, alaw(400));      // 50: segment 1, 50 >> 1 = 25 -> 9
    assertEquals(0x7A, alaw(1000));     // 125: segment 2, 125 >> 2 = 31 -> 15
    assertEquals(0x36, alaw(10000));    // 1250: segment 6, 1250 >> 6 = 19 -> 3
  }

  @Test
  public void negativeSamplesTakeTheOtherMask()
  {
    // 0x55 ^ 0x06 = 0x53, the same code as in the segment test.
    assertEquals(0x55 ^ 0x06, alaw(100));
    assertEquals(0xD5 ^ 0x06, alaw(-100));  // -100 >> 3 = -13 -> 12
  }

  @Test
  public void topSegmentClips()
  {
    assertEquals(0x2A, alaw(32767));    // 4095: segment 7, 4095 >> 7 = 31 -> 15
    // 40000 lies beyond the 16-bit range, yet it codes like 32767.
    assertEquals(0x2A, alaw(40000));    // 5000: past segment 7, clipped
    // 0xAA is 0x2A with the top bit, from the other mask.
    assertEquals(0xAA, alaw(-40000));
  }
}
