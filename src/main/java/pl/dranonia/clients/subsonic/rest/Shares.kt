/*
 * Wraps the Share objects under the "share" key; null when that key is missing.
 */
package pl.dranonia.clients.subsonic.rest

class Shares {
  var share: List<Share>? = null
}
