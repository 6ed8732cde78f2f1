/*
 * Strategy contract that picks one media file from a list of candidates.
 */
package com.fenreria.sdk;

import java.util.List;

public interface AdCandidateSelector {

    MediaFile select(List<MediaFile> candidates);
}
