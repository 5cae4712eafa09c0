/*
 * Turns the layers XML stream into a list of Layer objects using a pull parser. parse walks every
 * event to the end of the document and builds one Layer for each start tag named layer. Numeric
 * attributes go through small null-tolerant helpers. The stream is closed whatever happens.
 */
package com.zendavio.inversbookingapp.geojson;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the layer list of res/raw/layers.xml: a root element holding one &lt;layer&gt; element
 * per layer, whose attributes are named like the Layer getters. Missing attributes give null,
 * false or 0; id is required.
 */
public class LayersXmlParser {

    public static ArrayList<Layer> parse(InputStream in) throws XmlPullParserException, IOException {
        ArrayList<Layer> layers = new ArrayList<Layer>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration or detect
            // it from the stream.
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // An element named layer counts at any depth; other tags, text and end tags are
                // stepped over.
                if (eventType == XmlPullParser.START_TAG && "layer".equals(parser.getName())) {
                    // The id goes straight to Integer.parseInt, so a missing or non-numeric id
                    // throws NumberFormatException and aborts the whole parse. The booleans are
                    // true only for the text "true", in any letter case.
                    layers.add(new Layer(
                            Integer.parseInt(parser.getAttributeValue(null, "id")),
                            parser.getAttributeValue(null, "titleName"),
                            parser.getAttributeValue(null, "url"),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "defaultActiveInDrive")),
                            parser.getAttributeValue(null, "iconName"),
                            parser.getAttributeValue(null, "fillColor"),
                            parser.getAttributeValue(null, "strokeColor"),
                            parseFloat(parser.getAttributeValue(null, "strokeWidth")),
                            parser.getAttributeValue(null, "clusterIconName"),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "showClusterMarkerSize")),
                            parser.getAttributeValue(null, "clusterMarkerTextColor"),
                            parser.getAttributeValue(null, "clusterMarkerInnerColor"),
                            parser.getAttributeValue(null, "clusterMarkerOuterColor"),
                            parseInt(parser.getAttributeValue(null, "clusterMarkerSize"))));
                }
                eventType = parser.next();
            }
        } finally {
            // The stream is closed even when parsing throws, so callers must not read from it
            // afterwards.
            in.close();
        }
        return layers;
    }

    /**
     * Gives 0 for an absent attribute, e.g. no clusterMarkerSize yields 0, but a value like "abc"
     * still throws.
     */
    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static float parseFloat(String value) {
        return value == null ? 0 : Float.parseFloat(value);
    }
}
