/*
 * One tag row: its id and tag text, both strings defaulting to empty.
 */
package pl.dranonia.clients.xenoradio

class TagEntry {
    public val id:String=""
    public val tag:String=""
}
