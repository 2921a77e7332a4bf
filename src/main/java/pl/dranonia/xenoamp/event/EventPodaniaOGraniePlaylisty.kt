package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.structures.PlaylistFiled

/**
 * Prośba o zagranie playlisty, od wskazanego utworu.
 */
class EventPodaniaOGraniePlaylisty(
        init: PlaylistFiled,
        var shouldPlay: Boolean,
        var startTrack: Int
)
    : EventBazowy<PlaylistFiled>(init)
