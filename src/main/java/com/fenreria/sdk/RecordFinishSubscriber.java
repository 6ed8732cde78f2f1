/*
 * Records one loaded resource in the loader's shared config. For a {url, path} pair with a
 * non-null path it upserts the entry with the current time, then re-emits the pair unchanged so
 * the chain goes on.
 */
package com.fenreria.sdk;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

class RecordFinishSubscriber implements ObservableOnSubscribe<String[]> {
    final String[] resources;
    final RecordFinisher owner;

    RecordFinishSubscriber(RecordFinisher owner, String[] resources) {
        this.owner = owner;
        this.resources = resources;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<String[]> emitter) {
        String url = resources[0];
        String path = resources[1];
        if (path != null) {
            owner.loader.config.upsertResource(url, path, System.currentTimeMillis());
        }
        emitter.onNext(resources);
        emitter.onComplete();
    }
}
