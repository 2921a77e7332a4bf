/*
 * Image dimensions and URL filled from JSON; height and width have private setters.
 */
package pl.dranonia.clients.spotify

class SpotifyImage {
  var height: Int = 0 //": 4053,
    private set
  var width: Int = 0 //": 4053,
    private set
  val url: String = ""   //": "https://i.scdn.co/image/6353ac9563cb9fe7ed7bbef8c12deadd4375bf9c"
}
