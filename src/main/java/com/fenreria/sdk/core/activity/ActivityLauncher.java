package com.fenreria.sdk.core.activity;

import android.content.Intent;

public interface ActivityLauncher {
    public void launch(Intent intent, int requestCode, ActivityResultCallback callback);
}
