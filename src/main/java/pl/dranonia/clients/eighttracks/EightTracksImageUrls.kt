/*
 * Holds the URLs of one image at several sizes. getBest checks them in a fixed order, from max1024
 * down to sq72, and returns the first one that XenoUtility.isEmpty does not flag.
 */
package pl.dranonia.clients.eighttracks

import pl.dranonia.xenoamp.helper.XenoUtility

/**
 * Class that holds url of different resolution images
 */
class EightTracksImageUrls {
    internal var sq56: String = ""
    internal var sq72: String = ""
    internal var sq100: String = ""
    internal var sq133: String = ""
    internal var sq250: String = ""
    internal var sq500: String = ""
    internal var max200: String = ""
    internal var max133w: String = ""
    internal var max250w: String = ""
    internal var max1024: String = ""
    internal var original: String = ""
    internal var originalUrl: String = ""

    /**
     * Order decides the result: with max1024 empty and both sq500 and max250w set, sq500 is
     * returned.
     */
    fun getBest(): String {

        when {
            !XenoUtility.isEmpty(max1024) -> return max1024
            !XenoUtility.isEmpty(sq500) -> return sq500
            !XenoUtility.isEmpty(max250w) -> return max250w
            !XenoUtility.isEmpty(sq250) -> return sq250
            !XenoUtility.isEmpty(max200) -> return max200
            !XenoUtility.isEmpty(max133w) -> return max133w
            !XenoUtility.isEmpty(sq133) -> return sq133
            !XenoUtility.isEmpty(sq100) -> return sq100
            // sq56, original and originalUrl are never checked, so if only those are set, the
            // result is the empty string.
            !XenoUtility.isEmpty(sq72) -> return sq72
            else -> return ""
        }
    }
}
