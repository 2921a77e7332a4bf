/*
 * One city row: its id and city text, both strings defaulting to empty.
 */
package pl.dranonia.clients.xenoradio

class CityEntry {
    public val id:String=""
    public val city:String=""
}
