package pl.dranonia.xenoamp.event

/**
 * Prośba o aktualizację tagów.
 */
class EventPodaniaOUpdateTagow(init: Boolean) : EventBazowy<Boolean>(init)
