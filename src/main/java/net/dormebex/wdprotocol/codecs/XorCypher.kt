package net.dormebex.wdprotocol.codecs

class XorCypher
{
  
  companion object
  {
    ///////////////////////////////////////////////////////////////////////////
    // region Props
    ///////////////////////////////////////////////////////////////////////////

    // 16-byte XOR key (placeholder value)
    private val KEY: ByteArray = byteArrayOf(
      0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
      0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
      0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
      0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte()
    )

    ///////////////////////////////////////////////////////////////////////////
    // endregion
    // region Public functions
    ///////////////////////////////////////////////////////////////////////////
  
    /**
     * Encodes the input data between START (inclusive) and END (inclusive) using XOR cypher with KEY array.
     * @param data The byte array to encode.
     * @param start The starting index in the array (default: 0).
     * @param end The ending index in the array (default: data.size - 1).
     * @return The same array, encoded in place.
     */
    fun encode(data: ByteArray, start: Int = 0, end: Int = data.size - 1): ByteArray
    {
      return this.cypherData(data, start, end)
    }
  
    /**
     * Decodes the input data between START (inclusive) and END (inclusive) using XOR cypher with KEY array.
     * @param data The byte array to decode.
     * @param start The starting index in the array (default: 0).
     * @param end The ending index in the array (default: data.size - 1).
     * @return The same array, decoded in place.
     */
    fun decode(data: ByteArray, start: Int = 0, end: Int = data.size - 1): ByteArray
    {
      return this.cypherData(data, start, end)
    }

    ///////////////////////////////////////////////////////////////////////////
    // endregion
    // region Utils functions
    ///////////////////////////////////////////////////////////////////////////
    
    private fun cypherData(data: ByteArray, start: Int, end: Int): ByteArray
    {
      var i = start
      
      while (i <= end)
      {
        val keyIndex = i % KEY.size
        data[i] = (KEY[keyIndex].toInt() xor data[i].toInt()).toByte()
        i++
      }
      
      return data
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // endregion
  }
}
