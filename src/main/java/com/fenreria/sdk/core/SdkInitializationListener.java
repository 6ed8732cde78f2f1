/*
 * Callback run when SDK initialization finishes, or at once if already done.
 */
package com.fenreria.sdk.core;

public interface SdkInitializationListener {

    void onInitializationFinished();
}
