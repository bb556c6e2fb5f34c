/*
 * Converts a zero-terminated byte array to and from a COBS-style chain of offsets. encode requires
 * a trailing zero and works on a copy. It puts the index of the first zero in byte 0 and
 * overwrites each zero before the last with the distance to the next one. decode follows that
 * chain from byte 0, restoring the zeros in the input array until it meets a zero.
 */
package net.dormebex.wdprotocol.codecs

import com.tallevio.kotlin.utils.math.toUnsignedByte

class CobsCodec
{
  
  companion object
  {
    ///////////////////////////////////////////////////////////////////////////
    // region Props
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The last error occurred on decoding/encoding.
     */
    var error: Error = Error.NO_ERROR
  
    ///////////////////////////////////////////////////////////////////////////
    // endregion
    // region Public functions
    ///////////////////////////////////////////////////////////////////////////
  
    /**
     * Decodes the byte array passed as parameter.
     */
    fun decode(data: ByteArray): ByteArray?
    {
      if (data.isEmpty())
      {
        // error is written only on failure and never cleared on success, so it holds the latest
        // failure.
        error = Error.DECODE_DATAEMPTY
        return null
      }

      val indexOfFirstZeroOrNull = data.getOrNull(0)?.toUnsignedByte()
      if(indexOfFirstZeroOrNull == null)
      {
        return null
      }

      // Example: the encoded array [2,5,2,7,0] starts at index 2. Byte 2 holds 2, so it is zeroed
      // and the walk moves to index 4, where the terminator ends the loop with [2,5,0,7,0].
      var index = indexOfFirstZeroOrNull
      if (!indexValid(index, data))
      {
        error = Error.DECODE_INVALIDINDEX
        return null
      }

      while (data[index] != 0.toByte())
      {
        val nextValOrNull = data.getOrNull(index)?.toUnsignedByte()
        if(nextValOrNull == null)
        {
          return null
        }

        data[index] = 0
        index += nextValOrNull

        if (!indexValid(index, data))
        {
          error = Error.DECODE_INVALIDINDEX
          return null
        }
      }

      // Returns the same array that was passed in, not a copy, and byte 0 still holds its offset
      // value.
      return data
    }

    /**
     * Encodes the byte array passed as parameter.
     */
    fun encode(data: ByteArray): ByteArray?
    {
      if (!endsWithZero(data))
      {
        error = Error.ENCODE_MISSINGEND
        return null
      }
      
      var newBuffer = data.copyOf(data.size)
      
      // numberOfZeros skips byte 0, so a count of one means the terminator is the only zero:
      // [x,5,7,0] gets byte 0 = 3.
      if (numberOfZeros(data) == 1)
      {
        newBuffer[0] = (data.size - 1).toByte()
        return newBuffer
      }
  
      var indexOfZero = indexOfFirstZero(data)
  
      newBuffer[0] = indexOfZero!!.toByte()

      var counter = 0
      var lastZeroIndex = -1

      // counter counts the bytes since the previous zero, including the zero itself. At each zero,
      // that distance is written into the previous zero's slot, so [x,5,0,7,0] with x nonzero
      // becomes [2,5,2,7,0].
      for (i in 0 until data.size)
      {
        counter++

        if (data[i] == 0.toByte())
        {
          if (lastZeroIndex != -1)
          {
            newBuffer[lastZeroIndex] = counter.toByte()
          }

          counter = 0
          lastZeroIndex = i
        }
      }

      return newBuffer
    }

    private fun endsWithZero(data : ByteArray): Boolean
    {
      return data.isNotEmpty() && data[data.size - 1] == 0.toByte()
    }

    private fun numberOfZeros(data: ByteArray): Int
    {
      var numZeros = 0
  
      for (i in 1 until data.size)
      {
        if (data[i] == 0.toByte())
        {
          numZeros++
        }
      }

      return numZeros
    }

    fun indexOfFirstZero(data : ByteArray): Int?
    {
      for (i in 1 until data.size)
      {
        if (data[i] == 0.toByte())
        {
          return i
        }
      }
      
      return null
    }

    private fun indexValid(index : Int, data : ByteArray): Boolean
    {
      return index >= 0 && index < data.size
    }

    ///////////////////////////////////////////////////////////////////////////
    // endregion
  }

  ///////////////////////////////////////////////////////////////////////////
  // region Types
  ///////////////////////////////////////////////////////////////////////////

  enum class Error
  {
    NO_ERROR,
    DECODE_DATAEMPTY,
    DECODE_INVALIDINDEX,
    ENCODE_MISSINGEND
  }

  ///////////////////////////////////////////////////////////////////////////
  // endregion
}
