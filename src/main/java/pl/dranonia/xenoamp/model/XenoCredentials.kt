/*
 * Gson holder for the credential list, which stays null when the input lacks it.
 */
package pl.dranonia.xenoamp.model

class XenoCredentials {
    var credentials: MutableList<XenoCredential>? = null
}
