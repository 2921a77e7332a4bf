/*
 * Wraps the list of User entries under the key user, null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class Users {
    var user:List<User>?=null
}
