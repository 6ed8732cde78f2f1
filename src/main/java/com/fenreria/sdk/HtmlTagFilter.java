package com.fenreria.sdk;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Acts as both tag handler and SAX content handler: on the first unknown tag it puts itself in
 * front of the reader's handler and forwards every event, except the start and end of elements the
 * interceptor mutes.
 */
public class HtmlTagFilter implements Html.TagHandler, ContentHandler {

    @Override
    public void startDocument() throws SAXException {
        delegate.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        delegate.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        delegate.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        delegate.endPrefixMapping(prefix);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        delegate.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        delegate.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        delegate.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        delegate.skippedEntity(name);
    }

    /**
     * Returning true on an opening tag mutes that element's start and end; the return value on
     * closing is ignored.
     */
    public interface TagInterceptor {
        boolean intercept(boolean opening, String tag, Editable output, Attributes attrs);
    }

    // Original content handler of the HTML reader; calls are forwarded to it
    private ContentHandler delegate;

    // The result we're handed to input incoming HTML content into
    private Editable output;

    // Whether each currently open element was intercepted
    private final ArrayDeque<Boolean> openTags = new ArrayDeque<>();

    // Interface for interception
    private final TagInterceptor interceptor;

    /**
     * Constructs a new TagHandler that is capable of muting HTML elements
     * based on the results of a tag interceptor.
     *
     * @param interceptor The interceptor to query for tags to be muted
     */
    public HtmlTagFilter(TagInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Loads HTML content segments via {@link Html#fromHtml(String, Html.ImageGetter, Html.TagHandler)}
     * after wrapping the tag handler and XMLReader to mute intercepted tags.
     *
     * @param source The HTML source to pass to fromHtml()
     * @param interceptor The interceptor for the muted tags
     * @return The output of fromHtml()
     */
    public static Spanned fromHtml(String source, TagInterceptor interceptor) {
        // Each call needs a new filter because the swap into the reader happens only once per
        // instance.
        Html.TagHandler tag = new HtmlTagFilter(interceptor);
        return Html.fromHtml(source, null, tag);
    }

    /**
     * Iterates over an {@link Attributes} object to find a value for an attribute by name
     *
     * @param attrs The attributes to scan
     * @param name The name of the attribute to locate
     * @return The string value of the attribute, or null if not present in the attribute set.
     */
    public static String getAttributeValue(Attributes attrs, String name) {
        // Only local names are compared, and the first match wins; name must not be null.
        int n = attrs.getLength();
        for (int i = 0; i < n; i++) {
            String localName = attrs.getLocalName(i);
            if (name.equals(localName)) {
                return attrs.getValue(i);
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see android.text.Html.TagHandler#handleTag(boolean, java.lang.String, android.text.Editable, org.xml.sax.XMLReader)
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Must retain the output reference to pass to the tag interceptor
        if (delegate == null) {
            // The element that triggers this call was already started by the original handler, so
            // false is pushed for it, and its end is then forwarded.
            this.output = output;
            // Later calls come only from the delegate for unknown tags that were not muted, and
            // they change nothing.
            delegate = xmlReader.getContentHandler();
            xmlReader.setContentHandler(this);
            openTags.addLast(false);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Mute this element if the interceptor wishes to mute the tag
        boolean muted = interceptor.intercept(true, localName, output, attributes);
        // Pushing before forwarding keeps the stack in step with nesting, so endElement pops the
        // entry for its own start.
        openTags.addLast(muted);
        // Only pass the call along if the tag is not muted after the interceptor runs
        if (!muted) {
            delegate.startElement(uri, localName, qName, attributes);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Only pass the call along if the matching start element was not muted
        if (!openTags.removeLast()) {
            delegate.endElement(uri, localName, qName);
        }
        // The return value is not significant at end element
        interceptor.intercept(false, localName, output, null);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        delegate.setDocumentLocator(locator);
    }

}
