// Stand-in for the private jaudiotagger fork (not served): the field keys the app reads and ApeFileReader
// writes; each is read from the relocated jaudiotagger's key of the same name.
package org.jaudiotagger.tag;

public enum FieldKey {
    ALBUM, ALBUM_ARTIST, ALBUM_ARTIST_SORT, ALBUM_SORT, ARTIST, ARTIST_SORT, COMMENT, COMPOSER, CONDUCTOR, DISC_NO,
    GENRE, LYRICS, MUSICBRAINZ_ARTISTID, MUSICBRAINZ_RELEASEARTISTID, MUSICBRAINZ_RELEASEID,
    MUSICBRAINZ_RELEASE_GROUP_ID, MUSICBRAINZ_RELEASE_TRACK_ID, MUSICBRAINZ_TRACK_ID, RATING, RECORD_LABEL,
    SUBTITLE, TITLE, TITLE_SORT, TRACK, YEAR
}
