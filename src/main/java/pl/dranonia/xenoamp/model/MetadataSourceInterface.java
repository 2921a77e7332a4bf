/*
 * Lookup contract that returns matching album metadata, searched either by artist name plus two
 * further strings or by barcode.
 */
package pl.dranonia.xenoamp.model;

import java.util.Vector;

public interface MetadataSourceInterface {
    Vector<AlbumMetadata> findAlbums(final String artistName, final String mask, final String fname);
    Vector<AlbumMetadata> findByBarcode(final String barcode);
}
