package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.structures.PlaylistFiled

/**
 * Prośba o zapis playlisty.
 */
class EventPodaniaOZapisPlaylisty(init: PlaylistFiled) : EventBazowy<PlaylistFiled>(init)
