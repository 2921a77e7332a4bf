package pl.dranonia.net

/**
 * Immutable holder for one reply's status, joined headers and body text.
 */
class RestResponse(val statusCode: Int, val headers: Map<String, String>, val body: String)
