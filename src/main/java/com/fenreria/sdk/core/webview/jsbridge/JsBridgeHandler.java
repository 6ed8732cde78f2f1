/*
 * An abstract class with no members; subclasses supply all behaviour.
 */
package com.fenreria.sdk.core.webview.jsbridge;

public abstract class JsBridgeHandler {
}
