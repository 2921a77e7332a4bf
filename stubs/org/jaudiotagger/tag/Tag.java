// Stand-in for the private jaudiotagger fork (not served): the tag a file read gives (ApeTag, or the
// relocated jaudiotagger's tag behind AudioFileIO).
package org.jaudiotagger.tag;

import java.util.List;

import org.jaudiotagger.tag.images.Artwork;

public interface Tag {

    void addField(FieldKey key, String value) throws FieldDataInvalidException;

    /** The first value of the field, "" when absent. */
    String getFirst(FieldKey key);

    List<String> getAll(FieldKey key);

    /** The first value of a field named by the format (a TXXX description in ID3), "" when absent. */
    String getFirst(String id);

    Artwork getFirstArtwork();
}
