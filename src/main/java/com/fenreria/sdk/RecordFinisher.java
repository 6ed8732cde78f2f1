/*
 * Pipeline step that wraps each {url, path} result in a RecordFinishSubscriber subscribed on the
 * Android main thread, so every upsert into the loader's config runs on that thread.
 */
package com.fenreria.sdk;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

class RecordFinisher implements Function<String[], ObservableSource<String[]>> {
    final OfflinePageLoader loader;

    RecordFinisher(OfflinePageLoader store) {
        this.loader = store;
    }

    @Override
    public ObservableSource<String[]> apply(@NonNull String[] value) {
        return Observable.create(new RecordFinishSubscriber(this, value)).subscribeOn(AndroidSchedulers.mainThread());
    }
}
