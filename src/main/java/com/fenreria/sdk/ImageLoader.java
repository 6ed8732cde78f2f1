/*
 * Builds image requests for Android views. asBitmap and asDrawable each create an
 * ImageRequestBuilder paired with a decoder that turns a local file into a resource and shows it
 * in an ImageView, and load is a shortcut into the Drawable path. The Bitmap decoder always goes
 * through BitmapDecoderUtils with the given size limits. The Drawable decoder first sniffs the
 * file header and sends GIFs to CallbackDrawable. The width and height fields are handed to each
 * new builder through setWidth and setHeight.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageLoader {

    private final Context context;
    private int width;
    private int height;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return new ImageRequestBuilder<>(context, new BitmapDecoder())
                .setWidth(width)
                .setHeight(height);
    }

    public ImageRequestBuilder<Drawable> asDrawable() {
        return new ImageRequestBuilder<>(context, new DrawableDecoder())
                .setWidth(width)
                .setHeight(height);
    }

    /**
     * Same as asDrawable().load(path), so the file is decoded by DrawableDecoder.
     */
    public ImageRequestBuilder<Drawable> load(String path) {
        return asDrawable().load(path);
    }

    private static class BitmapDecoder implements ImageDecoder<Bitmap> {

        @Override
        public Bitmap decodeFile(Context context, File file, int maxWidth, int maxHeight) {
            return BitmapDecoderUtils.decodeFile(context, Uri.fromFile(file), maxWidth, maxHeight);
        }

        @Override
        public void display(ImageView into, Bitmap resource) {
            showBitmap(into, resource);
        }

        public void showBitmap(ImageView into, Bitmap resource) {
            into.setImageBitmap(resource);
        }
    }

    private static class DrawableDecoder implements ImageDecoder<Drawable> {

        /**
         * Reads the first 10 bytes and checks for the ASCII signature "GIF". A file shorter than
         * 10 bytes, a short read or any exception yields false.
         */
        private static boolean isGif(File drawableFile) {
            boolean isGif = false;
            FileInputStream inputStream = null;
            try {
                byte[] header = new byte[10];

                inputStream = new FileInputStream(drawableFile);
                int read = inputStream.read(header);
                inputStream.close();
                if (read != 10) {
                    return false;
                }

                isGif = header[0] == 'G' && header[1] == 'I' && header[2] == 'F';
                return isGif;
            } catch (Exception e) {
                // an unreadable file is not treated as a GIF
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return isGif;
        }

        @Override
        public Drawable decodeFile(Context context, File file, int maxWidth, int maxHeight) {
            // A GIF becomes a CallbackDrawable. If building it fails, the error is printed and the
            // result is null; there is no fallback to a still bitmap.
            boolean isGif = isGif(file);

            if (isGif) {
                try {
                    return new CallbackDrawable(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Other formats are decoded within maxWidth and maxHeight and wrapped with the
                // context's resources; a null bitmap gives a null result.
                Bitmap bitmap = BitmapDecoderUtils.decodeFile(context, Uri.fromFile(file), maxWidth, maxHeight);
                if (bitmap != null) {
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
            }
            return null;
        }

        @Override
        public void display(ImageView into, Drawable resource) {
            showDrawable(into, resource);
        }

        /**
         * The drawable is set before start() so the GIF animates inside the view that now holds
         * it; plain bitmaps need no start.
         */
        public void showDrawable(ImageView into, Drawable resource) {
            into.setImageDrawable(resource);
            // start the GIF animation
            if (resource instanceof CallbackDrawable) {
                ((CallbackDrawable) resource).start();
            }
        }
    }
}
