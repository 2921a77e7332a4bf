/*
 * Follower data filled from JSON; total has a private setter.
 */
package pl.dranonia.clients.spotify

class SpotifyFollowers {
  val href: String = ""   //": null,
  var total: Int = 0 //": 7253713,
    private set
}
