/*
 * Decoded reply of getTags, listing TagEntry items under the key tag.
 */
package pl.dranonia.clients.xenoradio

class XenoTagReply {
    val tag:List<TagEntry>?=null
}
