/*
 * Shows the album-art URI from the given media metadata in an image view. When the metadata has no
 * such URI, the view keeps its current image.
 */
package pl.dranonia.xenoamp

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.widget.ImageView

internal class NewMainActivityCoverArt(val metadata: MediaMetadataCompat) : Function1<ImageView,Unit> {

    override fun invoke(cover:ImageView) {
        val uriString = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        if (uriString != null) {
            cover.setImageURI(Uri.parse(uriString))
        }
    }

}
