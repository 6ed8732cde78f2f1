/*
 * Adds a URL-only asset record to the loader's config for each resource found in the page, before
 * it is fetched, then passes the URL on unchanged.
 */
package com.fenreria.sdk;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

class RecordStartSubscriber implements ObservableOnSubscribe<String> {
    final String url;
    final RecordStarter owner;

    RecordStartSubscriber(RecordStarter owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<String> emitter) {
        OfflineConfig.AssetConfig assetRecord = new OfflineConfig.AssetConfig();
        assetRecord.setUrl(url);
        owner.loader.config.addResource(assetRecord);
        emitter.onNext(url);
        emitter.onComplete();
    }
}
