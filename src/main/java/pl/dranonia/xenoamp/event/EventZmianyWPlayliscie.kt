package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.structures.PlaylistFiled

/**
 * Event UI, że playlista się zaktualizowała.
 */
class EventZmianyWPlayliscie(init: PlaylistFiled) : EventBazowy<PlaylistFiled>(init)
