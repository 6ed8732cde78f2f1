package com.fenreria.sdk;

import java.util.List;

/**
 * The size the VAST video will be shown at; it picks, among a linear ad's media files, the MP4 whose
 * width is nearest to it.
 */
public class VastConfig implements AdCandidateSelector {
    private final int width;
    private final int height;

    public VastConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public MediaFile select(List<MediaFile> candidates) {
        MediaFile best = null;
        for (MediaFile file : candidates) {
            if (file.getValue() == null || !"video/mp4".equals(file.getType())) {
                continue;
            }
            if (best == null || distance(file) < distance(best)) {
                best = file;
            }
        }
        return best;
    }

    private long distance(MediaFile file) {
        long w = file.getWidth() != null ? file.getWidth().longValue() : 0;
        long h = file.getHeight() != null ? file.getHeight().longValue() : 0;
        return Math.abs(w - width) + Math.abs(h - height);
    }
}
