package net.dormebex.wdprotocol.models

/**
 * Represents a command instance in the system.
 *
 * A command contains the target destination, service, and operation code,
 * as well as payload, timeout, timestamp, and status information.
 *
 * Commands can be queued, tracked with timestamps, and have timeout or
 * expiration times.
 *
 * Note: The [responseOpcs] parameter is only relevant if a response is expected.
 */
data class Command(
  /**
   * The destination identifier to which this command is addressed.
   */
  val dst: Byte,
  /**
   * The service identifier related to this command.
   */
  val srv: Byte,
  /**
   * The operation code representing the command to be executed.
   */
  val opc: Byte,
  /**
   * List of response operation codes expected for this command.
   * If null, no response is expected.
   */
  val responseOpcs: List<Byte>?,
  /**
   * The payload data associated with this command.
   */
  val payload: ByteArray,
  /**
   * Timestamp when the command was submitted.
   */
  val submittedTimestamp : Long,
  /**
   * Timeout duration of the command.
   */
  val timeout: Long,
  /**
   * Expiration timestamp of the command.
   */
  var expireTimeStamp: Long,
  /**
   * The current status of the command.
   */
  var status: Status,
  /**
   * Timestamp when the command was sent.
   */
  var sentTimeStamp: Long = 0
)
{
  // Property to check if a response is required
  val requiresResponse: Boolean get() = responseOpcs != null
  
  /**
   * The status of a [Command].
   */
  enum class Status
  {
    /**
     * Queued, but not yet sent.
     */
    QUEUED,
    /**
     * Sent.
     */
    IN_FLIGHT
  }
  
  override fun equals(other: Any?): Boolean
  {
    if (this === other)
    {
      return true
    }
    
    if (javaClass != other?.javaClass)
    {
      return false
    }
    
    other as Command
    
    if (dst != other.dst)
    {
      return false
    }
    
    if (srv != other.srv)
    {
      return false
    }
    
    return opc == other.opc
  }
  
  override fun hashCode() : Int
  {
    var result = dst.hashCode()
    result = 31 * result + srv.hashCode()
    result = 31 * result + opc.hashCode()
    return result
  }
}
