// Stand-in for the private jaudiotagger fork (not served): embedded cover art, decoded to a Bitmap.
package org.jaudiotagger.tag.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Artwork {

    private final byte[] binaryData;

    public Artwork(byte[] binaryData) {
        this.binaryData = binaryData;
    }

    public Bitmap getImage() {
        return BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
    }
}
