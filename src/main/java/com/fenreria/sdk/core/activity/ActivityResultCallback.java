package com.fenreria.sdk.core.activity;

import android.content.Intent;

public interface ActivityResultCallback {

    void onActivityResult(int resultCode, int requestCode, Intent data);
}
