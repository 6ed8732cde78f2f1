package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

final class BitmapDecoderUtils {

    /**
     * Decodes the image at the uri, halving its size until it fits maxWidth x maxHeight; a
     * limit of 0 or less leaves that side unbounded. Returns null when it cannot be read.
     */
    static Bitmap decodeFile(Context context, Uri uri, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        options.inSampleSize = 1;
        while ((maxWidth > 0 && options.outWidth / options.inSampleSize > maxWidth)
                || (maxHeight > 0 && options.outHeight / options.inSampleSize > maxHeight)) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
