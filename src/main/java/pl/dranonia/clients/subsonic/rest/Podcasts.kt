/*
 * Wraps a Gson-read list of podcast channels, left null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class Podcasts
{
    var channel: List<PodcastChannel>? = null
}
