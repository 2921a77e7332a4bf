/*
 * Wraps a Gson-read list of podcast episodes, left null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class NewestPodcasts
{
    var episode: List<PodcastEpisode>? = null
}
