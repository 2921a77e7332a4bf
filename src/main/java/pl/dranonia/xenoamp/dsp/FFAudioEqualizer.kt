package pl.dranonia.xenoamp.dsp

/**
 * Potentiometer group fixed at ten pots, open for subclassing.
 */
open class FFAudioEqualizer: PotentiometerGroup(10)
