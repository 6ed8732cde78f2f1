package com.fenreria.sdk;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

/** Decodes an image file into a resource and shows that resource in a view. */
interface ImageDecoder<T> {
    /**
     * Loads the image.
     *
     * @param imageView Target image view.
     * @param resource Resource to be loaded.
     */
    void display(ImageView imageView, T resource);

    /**
     * Decodes an image file into a resource.
     *
     * @param file image file
     */
    T decodeFile(Context context, File file, int width, int height);
}
