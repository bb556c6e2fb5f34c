package net.dormebex.wdprotocol.models

class Chunk
{
  // region Props
  var rawData : ByteArray = byteArrayOf()
  
  companion object
  {
    // Number of bytes a chunk can have
    const val CHUNK_MAX_LENGHT = 20
  }
  // endregion
  
  // region Public functions
  fun encode(payload : ByteArray)
  {
    rawData = payload
  }
  
  fun decode(payload : ByteArray)
  {
    rawData = payload
  }
  
  // endregion
  
  // region Utils functions
  
  fun isPacketEnd(): Boolean { return rawData[rawData.size-1] == 0.toByte() }
  
  fun actualSize() : Int  { return rawData.size }

  //endregion
}
