package pl.dranonia.xenoamp.event

/**
 * EventDropBox
 */
class EventAuthDropBox(init: Boolean) : EventBazowy<Boolean>(init)
