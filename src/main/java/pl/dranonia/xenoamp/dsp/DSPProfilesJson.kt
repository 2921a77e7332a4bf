package pl.dranonia.xenoamp.dsp

/**
 * Top-level holder for a list of named DSP presets.
 */
class DSPProfilesJson {

	var preset: List<DSPProfilePot.DSPProfileJson>? = null

}
