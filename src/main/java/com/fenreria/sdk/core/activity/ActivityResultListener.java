/*
 * Callback that receives a started Activity's request code, result code and data.
 */
package com.fenreria.sdk.core.activity;

import android.content.Intent;

public interface ActivityResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
