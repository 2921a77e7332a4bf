/*
 * Decoded reply of getCities; the city list stays null if its key is missing.
 */
package pl.dranonia.clients.xenoradio

class XenoCityReply {
    val city:List<CityEntry>?=null
}
