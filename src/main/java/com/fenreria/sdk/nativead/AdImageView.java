/*
 * Loads a network image into a center-cropped ImageView. setImageData is the entry point: it drops
 * any earlier download callback, resets imageLoaded, then picks one of two paths. If the
 * DownloadManager is already fetching the URL, the view joins that download through assetListener;
 * otherwise it loads directly through the manager from ManagerFactory. Detaching sets detached and
 * unregisters the callback, and re-attaching reruns setImageData if the image never finished. URLs
 * that are not network URLs load nothing.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.fenreria.sdk.Callback;
import com.fenreria.sdk.DownloadManager;
import com.fenreria.sdk.ManagerFactory;
import com.fenreria.sdk.AdAsset.Image;

public class AdImageView extends ImageView {

    private Image imageData;
    /**
     * Set only by the load success callback; onAttachedToWindow retries setImageData while this is
     * still false.
     */
    private boolean imageLoaded = false;
    private boolean detached;

    /**
     * Registered only when joining a download already in progress; success and error both fall
     * through to loadImage, unless the view is detached.
     */
    private final DownloadManager.DownloadCallback assetListener = new DownloadManager.DownloadCallback() {
        @Override
        public void onSuccess(String url, String filePath) {
            if (!detached) {
                loadImage();
            }
        }

        @Override
        public void onError(String url) {
            if (!detached) {
                loadImage();
            }
        }
    };

    public AdImageView(Context context) {
        super(context);
        setupView();
    }

    private void setupView() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Unregisters assetListener for the current URL so a finished download no longer triggers a
     * load; it has to run before imageData is replaced, because it reads the old URL.
     */
    private void cancelAssetLoad() {
        if (imageData != null) {
            if (URLUtil.isNetworkUrl(imageData.getUrl())) {
                DownloadManager.getInstance().removeCallback(imageData.getUrl(), assetListener);
            }
        }
    }

    private void loadImage() {
        if (imageData != null) {
            if (URLUtil.isNetworkUrl(imageData.getUrl())) {
                ManagerFactory.createManager(getContext())
                        .load(imageData.getUrl())
                        .listener(new Callback<Drawable>() {
                            @Override
                            public void onSuccess(Drawable t) {
                                imageLoaded = true;
                            }

                            @Override
                            public void onFailure() {
                                // do nothing.
                            }
                        })
                        .into(this);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        if (!imageLoaded && imageData != null) {
            setImageData(imageData);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        cancelAssetLoad();
    }

    /**
     * @hide
     */
    public void onViewShown() {

    }

    /**
     * @hide
     */
    public void onViewHidden() {

    }

    public void setImageData(Image image) {
        cancelAssetLoad();
        imageData = image;
        imageLoaded = false;
        if (image == null) {
            return;
        }
        if (URLUtil.isNetworkUrl(image.getUrl())) {
            // join the running download, otherwise load directly
            if (DownloadManager.getInstance().isDownloading(image.getUrl())) {
                DownloadManager.getInstance().download(getContext(), image.getUrl(), assetListener);
            } else {
                loadImage();
            }
        }
    }
}
