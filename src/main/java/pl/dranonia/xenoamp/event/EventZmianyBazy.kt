package pl.dranonia.xenoamp.event

/**
 * Zdarzenie zmiany bazy.
 */
class EventZmianyBazy(init: Boolean) : EventBazowy<Boolean>(init)
