/*
 * Mutable user record with every field starting empty; only country, city, description and website
 * accept null.
 */
package pl.dranonia.clients.soundcloud

class SCUser {
    var id: String = ""
    var username: String = ""
    var uri: String = ""
    var avatar_url: String = ""
    var country: String? = ""
    var full_name: String = ""
    var city: String? = ""
    var description: String? = ""
    var website: String? = ""
    /**
     * Counts are strings, not numbers.
     */
    var playlist_count: String = ""
    var track_count: String = ""
    var followers_count: String = ""
    var followings_count: String = ""
}
