/*
 * Pipeline step that wraps each page resource URL in a RecordStartSubscriber subscribed on the
 * Android main thread, so every addResource call on the loader's config runs there.
 */
package com.fenreria.sdk;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

class RecordStarter implements Function<String, ObservableSource<String>> {
    final OfflinePageLoader loader;

    RecordStarter(OfflinePageLoader store) {
        this.loader = store;
    }

    @Override
    public ObservableSource<String> apply(@NonNull String url) {
        return Observable.create(new RecordStartSubscriber(this, url)).subscribeOn(AndroidSchedulers.mainThread());
    }
}
