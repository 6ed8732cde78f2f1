/*
 * Checked exception that JsRequestParser.parse declares it may throw; it carries no extra data.
 */
package com.fenreria.sdk.core.webview.jsbridge;

public class JsParseException extends Exception {
}
