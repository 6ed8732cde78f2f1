/*
 * Holds a log tag and three static strings that stay null until assigned.
 */
package com.fenreria.sdk.core;

public class Config {

    public static final String TAG = "FenreRia";

    public static String CLIENT;

    public static String VERSION;

    public static String ADVERTISER_ID;


}
