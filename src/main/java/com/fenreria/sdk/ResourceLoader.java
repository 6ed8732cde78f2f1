/*
 * Wraps each URL in a ResourceLoadSubscriber subscribed on IoScheduler's scheduler, so the
 * blocking cache and network work runs off the main thread and flatMap can overlap several loads.
 */
package com.fenreria.sdk;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

class ResourceLoader implements Function<String, ObservableSource<String[]>> {
    final OfflinePageLoader loader;

    ResourceLoader(OfflinePageLoader store) {
        this.loader = store;
    }

    @Override
    public ObservableSource<String[]> apply(@NonNull String url) {
        return Observable.create(new ResourceLoadSubscriber(this, url)).subscribeOn(IoScheduler.getScheduler());
    }
}
