/*
 * Decoded reply of getLanguages; the language list stays null if its key is missing.
 */
package pl.dranonia.clients.xenoradio

class XenoLanguageReply {
    val language:List<LanguageEntry>?=null
}
