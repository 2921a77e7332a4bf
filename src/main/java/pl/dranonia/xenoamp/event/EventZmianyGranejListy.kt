package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.structures.PlaylistFiled

/**
 * Zmiana granej listy.
 */
class EventZmianyGranejListy(init: PlaylistFiled) : EventBazowy<PlaylistFiled>(init)
