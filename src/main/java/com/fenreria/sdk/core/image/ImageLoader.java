/*
 * Starts image requests whose result either fills an ImageView or goes to a Bitmap callback.
 */
package com.fenreria.sdk.core.image;

import internal.sdk.core.impl.image.ImageRequest;

import android.content.Context;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageLoader {
    public static void displayImage(ImageView imageView, String url) {
        displayImage(imageView, url, 0, 0);
    }

    public static void displayImage(ImageView imageView, String url, int resizeWidth, int resizeHeight) {
        ImageRequest request = new ImageRequest(imageView.getContext(), url, resizeWidth, resizeHeight);
        // Held weakly, so a pending request does not keep the view or its Activity alive.
        request.imageViewReference = new WeakReference<>(imageView);
        request.start();
    }

    public static void loadImage(Context context, String url, int resizeWidth, int resizeHeight, BitmapDataCallback callback) {
        ImageRequest request = new ImageRequest(context, url, resizeWidth, resizeHeight);
        // Held weakly, so an anonymous callback with no other strong reference may be
        // garbage-collected before the result arrives.
        request.callbackReference = new WeakReference<>(callback);
        request.start();
    }
}
