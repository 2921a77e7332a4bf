/*
 * Reply from the /full path, with stations under the key full.
 */
package pl.dranonia.clients.xenoradio

class XenoStations {
    val full:List<XenoStation>?=null
}
