/*
 * Holds a login split into user and optional domain, plus password, url and a sync flag. It is
 * built either from plain values or from an XML element's User, Pass, Url and Sync attributes.
 * Only class code can set the fields.
 */
package pl.dranonia.xenoamp.helper

import org.jdom2.Element

class XenoCredentials {
    var user: String=""
        private set
    var domain: String=""
        private set
    var pass: String=""
        private set
    var url: String=""
        private set
    var sync: Boolean=true
        private set

    /**
     * For user "ann@home" with pass "x" this gives "home;ann:x". With no domain it gives "ann:x".
     */
    val smbStyleUser: String
        get() = if (!XenoUtility.isEmpty(domain)) domain + ";" + user + ":" + pass
                else user + ":" + pass

    constructor(u: String, p: String, ur: String, sy: Boolean) {
        // Login given as user@domain is split into its parts
        if (u.contains("@")) {
            // The split is at the first "@", so "ann@home@lan" gives user "ann" and domain
            // "home@lan".
            domain = u.substring(u.indexOf("@") + 1)
            user = u.substring(0, u.indexOf("@"))
        } else
            user = u
        pass = p
        url = ur
        sync = sy
    }

    constructor(e: Element) {
        var u = e.getAttributeValue("User")
        if (u.contains("@")) {
            domain = u.substring(u.indexOf("@") + 1)
            user = u.substring(0, u.indexOf("@"))
        } else
            user = u
        pass = e.getAttributeValue("Pass")
        url = e.getAttributeValue("Url")
        var sy = false
        try {
            // parseBoolean is true only for "true" in any case; any other value, or a missing
            // attribute, leaves sync false.
            sy = java.lang.Boolean.parseBoolean(e.getAttributeValue("Sync"))
        } catch (ex: Exception) {
        }

        sync = sy
    }
}
