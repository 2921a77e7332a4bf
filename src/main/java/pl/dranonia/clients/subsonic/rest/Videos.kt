/*
 * Wraps a list of Child entries under the key video, null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class Videos {
    var video:List<Child>?=null
}
