// Stand-in for the private jaudiotagger fork (not served): AudioFileIO.read(XenoFile). Formats with a
// registered reader (.ape: the app's ApeFileReader) go through it; the rest are read by the served
// jaudiotagger 2.2.5, relocated into pl.dranonia.shaded.jaudiotagger (a file that is not local is read
// through a temporary copy).
package org.jaudiotagger.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.ape.ApeFileReader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;

import pl.dranonia.io.XenoFile;
import pl.dranonia.io.XenoFileInputStream;
import pl.dranonia.shaded.jaudiotagger.tag.KeyNotFoundException;
import pl.dranonia.shaded.jaudiotagger.tag.TagField;
import pl.dranonia.shaded.jaudiotagger.tag.TagTextField;
import pl.dranonia.shaded.jaudiotagger.tag.id3.AbstractID3v2Frame;
import pl.dranonia.shaded.jaudiotagger.tag.id3.framebody.FrameBodyTXXX;

public class AudioFileIO {

    private static final Map<String, AudioFileReader> readers = new HashMap<>();

    static {
        readers.put("ape", new ApeFileReader());
    }

    public static AudioFile read(XenoFile f)
            throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        String ext = f.getExtension();
        AudioFileReader reader = readers.get(ext);
        if (reader != null) {
            return reader.read(f);
        }
        boolean kopia = !f.isIn("/");
        File plik = kopia ? File.createTempFile("xenotag", "." + ext) : new File(f.getPath());
        try {
            if (kopia) {
                try (InputStream in = new XenoFileInputStream(f)) {
                    Files.copy(in, plik.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            pl.dranonia.shaded.jaudiotagger.audio.AudioFile af = pl.dranonia.shaded.jaudiotagger.audio.AudioFileIO.read(plik);
            // Only the precise track length is carried over. jaudiotagger's own GenericAudioHeader
            // also holds the format, bit rate, sample rate and channel count, and this header
            // drops them.
            GenericAudioHeader header = new GenericAudioHeader();
            header.setPreciseLength(af.getAudioHeader().getPreciseTrackLength());
            return new AudioFile(header, af.getTag() == null ? null : new ServedTag(af.getTag()));
        } catch (pl.dranonia.shaded.jaudiotagger.audio.exceptions.CannotReadException e) {
            throw new CannotReadException(e.getMessage());
        } catch (pl.dranonia.shaded.jaudiotagger.audio.exceptions.ReadOnlyFileException e) {
            throw new ReadOnlyFileException(e.getMessage());
        } catch (pl.dranonia.shaded.jaudiotagger.audio.exceptions.InvalidAudioFrameException e) {
            throw new InvalidAudioFrameException(e.getMessage());
        } catch (pl.dranonia.shaded.jaudiotagger.tag.TagException e) {
            throw new TagException(e.getMessage());
        } finally {
            if (kopia) {
                plik.delete();
            }
        }
    }

    /** The relocated jaudiotagger's tag seen through the fork's Tag. */
    private static class ServedTag implements Tag {

        private final pl.dranonia.shaded.jaudiotagger.tag.Tag tag;

        ServedTag(pl.dranonia.shaded.jaudiotagger.tag.Tag tag) {
            this.tag = tag;
        }

        private static pl.dranonia.shaded.jaudiotagger.tag.FieldKey served(FieldKey key) {
            return pl.dranonia.shaded.jaudiotagger.tag.FieldKey.valueOf(key.name());
        }

        @Override
        public void addField(FieldKey key, String value) throws org.jaudiotagger.tag.FieldDataInvalidException {
            try {
                tag.addField(served(key), value);
            } catch (pl.dranonia.shaded.jaudiotagger.tag.FieldDataInvalidException e) {
                throw new org.jaudiotagger.tag.FieldDataInvalidException(e.getMessage());
            }
        }

        @Override
        public String getFirst(FieldKey key) {
            try {
                return tag.getFirst(served(key));
            } catch (KeyNotFoundException | UnsupportedOperationException e) {
                return "";
            }
        }

        @Override
        public List<String> getAll(FieldKey key) {
            try {
                return tag.getAll(served(key));
            } catch (KeyNotFoundException | UnsupportedOperationException e) {
                return new ArrayList<>();
            }
        }

        @Override
        public String getFirst(String id) {
            for (Iterator<TagField> it = tag.getFields(); it.hasNext(); ) {
                TagField pole = it.next();
                if (pole instanceof AbstractID3v2Frame && ((AbstractID3v2Frame) pole).getBody() instanceof FrameBodyTXXX) {
                    FrameBodyTXXX body = (FrameBodyTXXX) ((AbstractID3v2Frame) pole).getBody();
                    if (id.equalsIgnoreCase(body.getDescription())) {
                        return body.getFirstTextValue();
                    }
                } else if (pole instanceof TagTextField && id.equalsIgnoreCase(pole.getId())) {
                    return ((TagTextField) pole).getContent();
                }
            }
            return "";
        }

        @Override
        public Artwork getFirstArtwork() {
            pl.dranonia.shaded.jaudiotagger.tag.images.Artwork a = tag.getFirstArtwork();
            return a == null ? null : new Artwork(a.getBinaryData());
        }
    }
}
