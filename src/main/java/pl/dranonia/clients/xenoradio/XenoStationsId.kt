/*
 * Reply from the /station path, with stations under the key station.
 */
package pl.dranonia.clients.xenoradio

class XenoStationsId {

    val station:List<XenoStation>?=null
}
