/*
 * Resolves one resource URL to a local path through the loader's getOfflineResourcePath and emits
 * {url, path}; path is null when neither cache nor network gave a file.
 */
package com.fenreria.sdk;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

class ResourceLoadSubscriber implements ObservableOnSubscribe<String[]> {
    final String url;
    final ResourceLoader owner;

    ResourceLoadSubscriber(ResourceLoader owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void subscribe(ObservableEmitter<String[]> e) {
        String path = owner.loader.getOfflineResourcePath(url);
        e.onNext(new String[]{url, path});
        e.onComplete();
    }
}
