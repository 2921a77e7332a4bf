package pl.dranonia.xenoamp.event

/**
 * Zmiana profilu DSP; niesie nazwę profilu.
 */
class EventZmianyProfiluDsp(init: String) : EventBazowy<String>(init)
