/*
 * One language row: its id and language text, both strings defaulting to empty.
 */
package pl.dranonia.clients.xenoradio

class LanguageEntry {
    public val id:String=""
    public val language:String=""
}
