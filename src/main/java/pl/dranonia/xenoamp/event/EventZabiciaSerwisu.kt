package pl.dranonia.xenoamp.event

/**
 * Zdarzenie zabicia serwisu.
 */
class EventZabiciaSerwisu(init: Boolean) : EventBazowy<Boolean>(init)
