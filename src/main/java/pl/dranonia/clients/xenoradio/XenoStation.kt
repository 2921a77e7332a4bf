/*
 * One station record; all fields are strings except id, and tags and streams stay unsplit.
 */
package pl.dranonia.clients.xenoradio

class XenoStation {
    val id:Int=0
    val name:String=""
    val language:String=""
    val country:String=""
    val city:String=""
    val website:String=""
    val image:String=""
    val tags:String=""
    val streams:String=""
    val description:String=""
}
