package com.fenreria.sdk.interactive;

import android.content.Context;

/** What InteractiveAdView drives: a fetch for a unit, visibility changes and teardown. */
interface InteractiveAdLoader {
    void fetchAd(Context context, boolean closeVisible, String unitId);

    void onVisibilityChanged(int visibility);

    void destroy();

    void setListener(InteractiveAdListener listener);
}
