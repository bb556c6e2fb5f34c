/*
 * Outcome with three states: not yet finished, succeeded or failed.
 */
package net.dormebex.wdprotocol.models

enum class ChainResult
{
  NOT_DONE,
  SUCCESS,
  FAILED
}
