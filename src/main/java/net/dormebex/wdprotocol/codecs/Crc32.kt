package net.dormebex.wdprotocol.codecs

import java.util.zip.CRC32

class Crc32
{
  companion object
  {
    ///////////////////////////////////////////////////////////////////////////
    // region Props
    ///////////////////////////////////////////////////////////////////////////
  
  
    // Track the last data that was processed
    private var lastCalculatedCrc32Value: ByteArray? = null
    fun getLastCalculatedCrc32Value(): ByteArray? { return lastCalculatedCrc32Value }
    fun setLastCalculatedCrc32Value(calculated: ByteArray?) { lastCalculatedCrc32Value = calculated }
  
    private var lastReceivedData: ByteArray? = null
    fun getLastReceivedData(): ByteArray? { return lastReceivedData }
    fun setLastReceivedData(data: ByteArray?) { lastReceivedData = data }
    
    private var lastReceivedCrc32: ByteArray? = null
    
    fun getLastReceivedCrc32(): ByteArray? = lastReceivedCrc32
    fun setLastReceivedCrc32(crc: ByteArray?) { lastReceivedCrc32 = crc }
    
  
    ///////////////////////////////////////////////////////////////////////////
    // endregion
    // region Public functions
    ///////////////////////////////////////////////////////////////////////////
  
    /**
     * Calculates the CRC32 checksum for the given data.
     * @param data The data to calculate CRC32 for
     * @return The calculated CRC32 value as a byte array
     */
    fun calculate(data: ByteArray): ByteArray
    {
      
      val crc = CRC32()
      
      crc.update(data)
      
      val crcValue = crc.value
      
      // Convert to byte array (4 bytes for CRC32)
      val result = ByteArray(4)
      
      for (i in 0..3)
      {
        result[i] = ((crcValue shr (i * 8)) and 0xFF).toByte()
      }
      
      return result
    }
    
    /**
     * Verifies if the given CRC32 matches the calculated CRC32 for the data.
     * @param data The data to verify
     * @param crc32 The CRC32 value to check against
     * @return true if the CRC32 matches, false otherwise
     */
    fun verify(data: ByteArray, crc32: ByteArray): Boolean
    {
      
      setLastReceivedData(data)
      setLastReceivedCrc32(crc32)
      
      val calculatedCrc = calculate(data)
      setLastCalculatedCrc32Value(calculatedCrc)
      
      return calculatedCrc.contentEquals(crc32)
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // endregion
  }
}
