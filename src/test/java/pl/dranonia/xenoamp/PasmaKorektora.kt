/*
 * This is a Robolectric shadow of Equalizer that answers the centre-frequency query for each of
 * five bands and leaves every other parameter to ShadowEqualizer.
 */
package pl.dranonia.xenoamp

import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/** The device's equalizer for tests: five bands centred on 60, 230, 910, 3600 and 14000 Hz (Robolectric's reports 0 Hz). */
@Implements(Equalizer::class)
class PasmaKorektora : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // The buffer is duplicated, so the caller's position and byte order stay untouched. Effect
        // parameters are read in native order.
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        // The 8 bytes hold two ints: the parameter id at offset 0 and the band index at offset 4.
        if (p.remaining() == 8 && p.getInt(0) == Equalizer.PARAM_CENTER_FREQ)
            // The band index picks a centre in Hz, and multiplying by 1000 gives the millihertz
            // that Equalizer reports. For example, band 2 gives 910 × 1000 = 910000.
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, intArrayOf(60, 230, 910, 3600, 14000)[p.getInt(4)] * 1000))
        return super.getDefaultParameter(parameter)
    }
}
