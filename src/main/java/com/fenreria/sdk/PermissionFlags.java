package com.fenreria.sdk;

/** Permission bits of a web level, as WebLevelManager and the JS bridge compare them. */
final class PermissionFlags {

    /** True when the level holds every bit, as a fully trusted page does. */
    static boolean isSet(long value) {
        return isSet(value, 0xFFL);
    }

    /** True when the level holds all the given bits; no bits are always held. */
    static boolean isSet(long value, long flags) {
        return (value & flags) == flags;
    }
}
