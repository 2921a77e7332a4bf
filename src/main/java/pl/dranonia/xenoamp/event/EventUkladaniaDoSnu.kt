package pl.dranonia.xenoamp.event

/**
 * Zdarzenie układania do snu.
 */
class EventUkladaniaDoSnu(init: Boolean) : EventBazowy<Boolean>(init)
