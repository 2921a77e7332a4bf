/*
 * Open base type; catching it also catches every subtype derived from it.
 */
package pl.dranonia.clients.eighttracks

open class EightTracksException(message: String) : Exception(message)
