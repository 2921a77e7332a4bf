/*
 * One country row: its id and country text, both strings defaulting to empty.
 */
package pl.dranonia.clients.xenoradio

class CountryEntry {
    public val id:String=""
    public val country:String=""
}
