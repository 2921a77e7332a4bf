/*
 * Holds summary fields of a release, such as its format, label and barcode lists. Arrays and
 * resourceUrl start as null, and the other text fields start empty.
 */
package pl.dranonia.clients.discogs

class DiscogsReleaseResult {

    var thumb = ""
    var country = ""
    var uri = ""
    var canto = ""
    var format : Array<String>? = null
    var genre : Array<String>? = null
    var  year=""
    var title = ""
    var type = ""
    var label : Array<String>? = null
    var style: Array<String>? = null
    var resourceUrl : String? = null
    var barcode : Array<String>? = null
    var id = ""

}
