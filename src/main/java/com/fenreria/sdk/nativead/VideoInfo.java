/*
 * Holds one ad's playback state (source URL, downloaded path, last position and completion flag),
 * shared between video views through NativeVideoView's cache.
 */
package com.fenreria.sdk.nativead;

import java.util.HashMap;

public class VideoInfo {
    private String localPath;
    private String url;
    private long position;
    private boolean completed;
    private boolean started;
    private boolean paused;
    private boolean errored;
    private boolean ready;
    private HashMap<String, Long> extras;

    public void reset() {
        if (started) {
            started = false;
        }
        if (paused) {
            paused = false;
        }
        if (errored) {
            errored = false;
        }
        if (extras != null) {
            extras = null;
        }
        if (ready) {
            ready = false;
        }
    }

    public void setLabel(String label) {
    }

    /**
     * A position under 1000 ms, such as a rewind to 0, clears the started, paused, errored and
     * ready flags and the extras. It never clears the completion flag, URL or path.
     */
    public void setPosition(long position) {
        this.position = position;

        if (position < 1000) {
            reset();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public long getPosition() {
        return this.position;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return this.completed;
    }

}
