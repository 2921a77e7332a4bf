package pl.dranonia.xenoamp.event

import pl.dranonia.xenoamp.dsp.PotentiometerGroup

/**
 * Zdarzenie ze zmianą DSP.
 */
class EventZmianyDsp(init: PotentiometerGroup) : EventBazowy<PotentiometerGroup>(init)
