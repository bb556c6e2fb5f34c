/*
 * Lists the three states a Resource can report.
 */
package net.dormebex.data.repository.resource

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
