/*
 * Holds an OAuth2 token response; field names match the JSON keys.
 */
package pl.dranonia.clients.oauth

class OAuth2Response {
    var access_token = ""
    var token_type = ""
    var expires_in = 0
    var scope = ""
    var refresh_token = ""
}
