// Stand-in for the private jaudiotagger fork (not served): a read file's audio properties and tag.
package org.jaudiotagger.audio;

import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;

public class AudioFile {

    private final GenericAudioHeader audioHeader;
    private final Tag tag;

    public AudioFile(GenericAudioHeader audioHeader, Tag tag) {
        this.audioHeader = audioHeader;
        this.tag = tag;
    }

    public GenericAudioHeader getAudioHeader() {
        return audioHeader;
    }

    public Tag getTag() {
        return tag;
    }
}
