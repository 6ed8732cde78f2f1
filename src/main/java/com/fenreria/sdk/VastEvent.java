/*
 * Event names written in lower camel case, so name() returns each as spelled here, for example
 * "firstQuartile".
 */
package com.fenreria.sdk;

public enum VastEvent {
    creativeView,
    loaded,
    start,
    stop,
    midpoint,
    firstQuartile,
    thirdQuartile,
    complete,
    progress,
    mute,
    unmute,
    pause,
    rewind,
    skip,
    resume,
    replay,
    closeLinear,
    fullscreen,
    exitFullscreen,
    playerExpand,
    playerCollapse,
    expand,
    collapse,
    acceptInvitation,
    close,
}
