/*
 * Common FrameLayout base for the SDK's native ad video views.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.widget.FrameLayout;

abstract class BaseVideoView extends FrameLayout {
    public BaseVideoView(Context context) {
        super(context);
    }
}
