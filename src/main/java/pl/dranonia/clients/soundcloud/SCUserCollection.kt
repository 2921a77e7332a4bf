/*
 * Wraps a nullable list of users, named collection, starting null.
 */
package pl.dranonia.clients.soundcloud

class SCUserCollection {
    var collection: List<SCUser>? = null;
}
