/*
 * A fanburst user as gson fills it; missing fields stay empty strings.
 */
package pl.dranonia.clients.fanburst

class FanburstUser {
    var id = ""
    var name = ""
    var avatar_url = ""
}
