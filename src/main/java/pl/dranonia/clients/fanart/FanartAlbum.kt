/*
 * Art for one album; albumcover stays null when the reply has none.
 */
package pl.dranonia.clients.fanart

class FanartAlbum {
    var albumcover: Array<FanartImage>? = null
}
