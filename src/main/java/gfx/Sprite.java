package gfx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image decoded once from PNG bytes; Renderer draws its bitmap.
 */
public final class Sprite {
    public final Object image;

    public Sprite(byte[] data, int offset, int length) {
        // decodeByteArray returns null for bytes it cannot decode, and the getters then throw.
        image = BitmapFactory.decodeByteArray(data, offset, length);
    }

    public int getWidth() {
        return ((Bitmap) image).getWidth();
    }

    public int getHeight() {
        return ((Bitmap) image).getHeight();
    }
}
