/*
 * Fluent builder that collects size, path and callback, then creates an ImageRequest with its
 * decoder. into(ImageView) and submit start the request and return its handle. into(Callback)
 * returns the request unstarted, so the caller must call start.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.widget.ImageView;

public class ImageRequestBuilder<T> {

    private final Context context;
    private final ImageDecoder<T> decoder;
    private int width;
    private int height;

    private Callback<T> listener;
    private String path;

    ImageRequestBuilder(Context context, ImageDecoder<T> decoder) {
        this.context = context;
        this.decoder = decoder;
    }

    public ImageRequestBuilder<T> setWidth(int width) {
        this.width = width;
        return this;
    }

    public ImageRequestBuilder<T> setHeight(int height) {
        this.height = height;
        return this;
    }

    public ImageRequestBuilder<T> listener(Callback<T> listener) {
        this.listener = listener;
        return this;
    }

    public ImageRequestBuilder<T> load(String path) {
        this.path = path;
        return this;
    }

    public Cancelable into(ImageView view) {
        ImageRequest<T> request = new ImageRequest<>(context, path, width, height, decoder);
        request.setTarget(view);
        request.setCallback(listener);
        return request.start();
    }

    /**
     * Uses the callback passed here and ignores any set through listener; no view target is set.
     */
    public ImageRequest<T> into(Callback<T> callback) {
        ImageRequest<T> request = new ImageRequest<>(context, path, width, height, decoder);
        request.setCallback(callback);
        return request;
    }

    /**
     * Starts a request without a view target, so results reach only the listener.
     */
    public Cancelable submit() {
        return into(listener).start();
    }
}
