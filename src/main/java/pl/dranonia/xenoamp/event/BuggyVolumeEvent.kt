package pl.dranonia.xenoamp.event

/**
 * Zdarzenie niosące wartość głośności.
 */
class BuggyVolumeEvent(init: Int) : EventBazowy<Int>(init)
