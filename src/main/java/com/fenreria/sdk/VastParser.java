/*
 * Fetches a VAST tag over HTTP, parses it with the DOM parser and fills an AdDataSource from the
 * first InLine element and the first Linear under it. Tracking elements are sorted by event, with
 * progress ones grouped by their offset attribute. Every MediaFile element becomes a MediaFile,
 * and VastConfig picks the one to play. result is stored only when parse returns 0, so getResult
 * gives null, or an earlier success, after a failed parse.
 */
package com.fenreria.sdk;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document's first inline linear ad: its media file, impression, error, tracking and
 * click URLs. parse returns 0 or a VAST error code: 100 the XML does not parse, 303 no linear ad,
 * 403 no playable media file, 900 the document could not be fetched.
 */
public class VastParser {
    private final VastConfig config;
    private AdDataSource result;

    public VastParser(VastConfig config) {
        this.config = config;
    }

    public int parse(String url) {
        HttpClient.HttpResponse<String> response;
        try {
            // Any exception from building or sending the request maps to 900, the same code as a
            // non-200 status or a null body.
            response = new HttpClient.RequestBuilder(url).build().get();
        } catch (Exception e) {
            return 900;
        }
        if (response == null || response.statusCode != 200 || response.body == null) {
            return 900;
        }
        Document document;
        try {
            // Any parser failure, malformed XML included, gives 100.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return 100;
        }
        // getElementsByTagName searches all descendants in document order, so this takes the first
        // InLine anywhere in the document and the first Linear anywhere under it, not only direct
        // children.
        Element inline = first(document.getDocumentElement(), "InLine");
        Element linear = inline != null ? first(inline, "Linear") : null;
        if (linear == null) {
            return 303;
        }
        AdDataSource source = new AdDataSource();
        // Impression and Error are gathered from the whole InLine subtree, so Error elements
        // nested deeper inside it are collected too; empty texts are dropped by texts.
        texts(inline, "Impression", source.impressionUrls);
        texts(inline, "Error", source.errorTracker.urls);
        texts(linear, "ClickTracking", source.clickTrackingUrls);
        Element clickThrough = first(linear, "ClickThrough");
        // Without a ClickThrough element the click URL stays null; an empty one gives "".
        source.clickThrough.url = clickThrough != null ? text(clickThrough) : null;
        HashMap<String, List<String>> offsets = new HashMap<>();
        for (Element tracking : all(linear, "Tracking")) {
            String trackingUrl = text(tracking);
            // getAttribute returns "" for an absent attribute, so progress events without an
            // offset are grouped under the "" key.
            String offset = tracking.getAttribute("offset");
            VastEvent event;
            try {
                // valueOf matches the enum constant names exactly and case-sensitively; a tracking
                // element whose event is unknown or absent is skipped.
                event = VastEvent.valueOf(tracking.getAttribute("event"));
            } catch (IllegalArgumentException unknown) {
                continue;
            }
            if (event == VastEvent.progress) {
                listFor(offsets, offset).add(trackingUrl);
            } else {
                listFor(source.trackingEvents, event).add(trackingUrl);
            }
        }
        // Stored even when no progress events were found, so a successful parse always leaves a
        // progress entry here.
        source.offsetTrackingEvents.put(VastEvent.progress, offsets);
        List<MediaFile> files = new ArrayList<>();
        for (Element element : all(linear, "MediaFile")) {
            MediaFile file = new MediaFile();
            file.setValue(text(element));
            file.setId(element.getAttribute("id"));
            file.setDelivery(element.getAttribute("delivery"));
            file.setType(element.getAttribute("type"));
            // number yields null for empty or non-numeric attributes; for example, width="640px"
            // gives null, which VastConfig's distance then counts as 0.
            file.setBitrate(number(element.getAttribute("bitrate")));
            file.setWidth(number(element.getAttribute("width")));
            file.setHeight(number(element.getAttribute("height")));
            // Boolean.valueOf is true only for "true" in any letter case; an absent attribute
            // gives false.
            file.setScalable(Boolean.valueOf(element.getAttribute("scalable")));
            file.setMaintainAspectRatio(Boolean.valueOf(element.getAttribute("maintainAspectRatio")));
            file.setApiFramework(element.getAttribute("apiFramework"));
            files.add(file);
        }
        // VastConfig considers only video/mp4 files that have a URL, so a list holding only other
        // types selects null and parse returns 403.
        source.mediaFile = config.select(files);
        if (source.mediaFile == null) {
            return 403;
        }
        result = source;
        return 0;
    }

    public AdDataSource getResult() {
        return result;
    }

    /**
     * Returns the key's list, creating and storing an empty one first, so callers can add to it
     * directly.
     */
    private static <K> List<String> listFor(java.util.Map<K, List<String>> map, K key) {
        List<String> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private static List<Element> all(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static Element first(Element parent, String tag) {
        List<Element> elements = all(parent, tag);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static void texts(Element parent, String tag, List<String> into) {
        for (Element element : all(parent, tag)) {
            String text = text(element);
            if (!text.isEmpty()) {
                into.add(text);
            }
        }
    }

    /** The element's text, CDATA included, trimmed. */
    private static String text(Node node) {
        return node.getTextContent() == null ? "" : node.getTextContent().trim();
    }

    private static BigInteger number(String value) {
        try {
            // The emptiness check runs before trim, so "  " reaches new BigInteger(""), throws,
            // and still ends as null.
            return value.isEmpty() ? null : new BigInteger(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
