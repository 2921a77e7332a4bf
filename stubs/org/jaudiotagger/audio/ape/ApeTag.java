// Stand-in for the private jaudiotagger fork (not served): the tag the app's ApeFileReader fills.
package org.jaudiotagger.audio.ape;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

public class ApeTag implements Tag {

    private final Map<FieldKey, List<String>> pola = new EnumMap<>(FieldKey.class);

    @Override
    public void addField(FieldKey key, String value) {
        pola.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public String getFirst(FieldKey key) {
        List<String> wartości = getAll(key);
        return wartości.isEmpty() ? "" : wartości.get(0);
    }

    @Override
    public List<String> getAll(FieldKey key) {
        return pola.getOrDefault(key, new ArrayList<>());
    }

    @Override
    public String getFirst(String id) {
        return "";
    }

    @Override
    public Artwork getFirstArtwork() {
        return null;
    }
}
