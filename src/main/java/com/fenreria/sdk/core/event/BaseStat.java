/*
 * Base for stats events that leaves the module and event name to subclasses.
 */
package com.fenreria.sdk.core.event;

import com.fenreria.sdk.core.stat.StatsEvent;

public abstract class BaseStat extends StatsEvent {
    public BaseStat() {
        System.currentTimeMillis();
    }

    @Override
    public abstract String getModule();

    @Override
    public abstract String getEventName();
}
