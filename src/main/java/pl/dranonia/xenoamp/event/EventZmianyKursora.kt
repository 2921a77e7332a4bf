package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.structures.Playable

/**
 * Zmiana kursora na wskazany utwór.
 */
class EventZmianyKursora(playable: Playable<*>) : EventBazowy<Playable<*>>(playable)
