/*
 * Decoded reply of getCountries; the country list stays null if its key is missing.
 */
package pl.dranonia.clients.xenoradio

class XenoCountryReply {
    val country:List<CountryEntry>?=null
}
