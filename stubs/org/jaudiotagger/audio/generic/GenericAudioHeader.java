// Stand-in for the private jaudiotagger fork (not served): the audio properties a reader gives.
package org.jaudiotagger.audio.generic;

public class GenericAudioHeader {

    private boolean lossless;
    private double preciseLength;

    public void setLossless(boolean lossless) {
        this.lossless = lossless;
    }

    public void setPreciseLength(double seconds) {
        preciseLength = seconds;
    }

    public double getPreciseTrackLength() {
        return preciseLength;
    }
}
