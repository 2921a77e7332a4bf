// Stand-in for the private jaudiotagger fork (not served): a reader of one format over XenoRandomAccessFile
// (the app's ApeFileReader extends it).
package org.jaudiotagger.audio.generic;

import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.Tag;

import pl.dranonia.io.XenoFile;
import pl.dranonia.io.XenoRandomAccessFile;

public abstract class AudioFileReader {

    protected abstract GenericAudioHeader getEncodingInfo(XenoRandomAccessFile raf) throws CannotReadException, IOException;

    protected abstract Tag getTag(XenoRandomAccessFile raf) throws CannotReadException, IOException;

    public AudioFile read(XenoFile f) throws CannotReadException, IOException {
        XenoRandomAccessFile raf = new XenoRandomAccessFile(f, "r");
        try {
            GenericAudioHeader header = getEncodingInfo(raf);
            return new AudioFile(header, getTag(raf));
        } finally {
            raf.close();
        }
    }
}
