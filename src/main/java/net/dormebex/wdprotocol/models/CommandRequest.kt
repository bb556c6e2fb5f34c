package net.dormebex.wdprotocol.models

/**
 * Represents a request to execute an action on the server.
 *
 * This class is used to encapsulate the destination, service, operation code,
 * payload, and timeout for a command to be sent to the server.
 *
 * @property dst The target destination identifier.
 * @property srv The service identifier related to this request.
 * @property opc The operation code specifying the action to perform.
 * @property payload The data payload associated with the request.
 * @property timeout The maximum time to wait for a response.
 */
data class CommandRequest(
  val dst: Byte,
  val srv: Byte,
  val opc: Byte,
  val payload: ByteArray,
  val timeout: Long,
)
{
  /**
   * Companion object for [CommandRequest].
   *
   * Provides a convenient method to build a [CommandRequest] from a service operation code.
   */
  companion object
  {
    /**
     * Creates a [CommandRequest] from an [Message.Srv.SrvIdApplication.Opc].
     * @param dst The target destination identifier.
     * @param opc The service operation code.
     * @param payload The data payload to send.
     * @return A [CommandRequest] instance.
     */
    fun build(dst : Byte, opc: Message.Srv.SrvIdApplication.Opc, payload: ByteArray) : CommandRequest
    {
      return CommandRequest(
        dst = dst,
        srv = opc.srv,
        opc = opc.opc,
        payload = payload,
        timeout = opc.timeout
      )
    }
    
    /**
     * Creates a [CommandRequest] from an [Message.Srv.SrvIdBootloader.Opc].
     * @param dst The target destination identifier.
     * @param opc The service operation code.
     * @param payload The data payload to send.
     * @return A [CommandRequest] instance.
     */
    fun build(dst : Byte, opc: Message.Srv.SrvIdBootloader.Opc, payload: ByteArray) : CommandRequest
    {
      return CommandRequest(
        dst = dst,
        srv = opc.srv,
        opc = opc.opc,
        payload = payload,
        timeout = opc.timeout
      )
    }
  }
  
  // Automatically generated equals and hashCode functions were overridden to compare only key properties
  
  override fun equals(other: Any?) : Boolean
  {
    if (this === other)
    {
      return true
    }
    
    if (javaClass != other?.javaClass)
    {
      return false
    }
    
    other as CommandRequest
    
    if (srv != other.srv)
    {
      return false
    }
    
    return opc == other.opc
  }
  
  override fun hashCode() : Int
  {
    var result = srv.hashCode()
    result = 31 * result + opc.hashCode()
    return result
  }
}
