package com.tellevia.vvlibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ALawConverter
{
  private static int[] ALawSegValues = {31, 63, 127, 255, 511, 1023, 2047, 4095};
	
  public static byte ConvertLinear16ToALaw8(int audioWord)
  {
    int byteMask = 0x55;
    int alawSeg = 0;
    audioWord = audioWord >> 3;
    if(audioWord < 0)
    {
      audioWord = -audioWord - 1;
      byteMask = 0xD5;
    }
    for(alawSeg = 0; alawSeg < 8; alawSeg++)
    {
      if(audioWord <= ALawSegValues[alawSeg])
      {
        break;
      }
    }
    if (alawSeg >= 8)
      return (byte)(0x7F ^ byteMask);
    if (alawSeg < 2)
      return (byte)(((alawSeg << 4) | ((audioWord >> 1) & 0xF)) ^ byteMask);
    else
      return (byte)(((alawSeg << 4) | ((audioWord >> alawSeg) & 0xF)) ^ byteMask);
  }
	
  public static byte[] ConvertShortArrayToALaw(short[] input)
  {
    // there are 2 bytes in a short and we want to compress it to 1 so the
    // output array will only be half the length
    ByteBuffer byteBuffer = ByteBuffer.allocate(input.length).order(ByteOrder.BIG_ENDIAN);
    for (short value : input)
      byteBuffer.put(ConvertLinear16ToALaw8(value));
    return byteBuffer.array();
  }
	
}
