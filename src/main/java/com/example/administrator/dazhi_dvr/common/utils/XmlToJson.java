package com.example.administrator.dazhi_dvr.common.utils;

import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns the recorder's XML replies into JSON: an element becomes a key, an element with children a
 * JSONObject, a text-only element its text, and a repeated element name a JSONArray in document order.
 */
public class XmlToJson {

    /**
     * @return the document as JSON, or an empty JSONObject when the text is not well-formed XML
     */
    public static JSONObject convertXml2Json(String xml) {
        JSONObject json = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.next();
            // Skips anything before the root element. A document with no element yields the empty
            // object.
            while (event != XmlPullParser.START_TAG) {
                if (event == XmlPullParser.END_DOCUMENT) {
                    return json;
                }
                event = parser.next();
            }
            // The root element's name is the single top-level key.
            json.put(parser.getName(), readElement(parser));
        } catch (XmlPullParserException | IOException | JSONException e) {
            // Any partial result is discarded.
            return new JSONObject();
        }
        return json;
    }

    /**
     * Reads from just after a START_TAG to its END_TAG and returns a JSONObject or a trimmed
     * String. Attributes are never read.
     */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject children = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    if (children == null) {
                        children = new JSONObject();
                    }
                    String name = parser.getName();
                    // accumulate turns a second child of the same name into a JSONArray. Two File
                    // entries become an array, while one stays an object.
                    children.accumulate(name, readElement(parser));
                    break;
                case XmlPullParser.TEXT:
                    // Text beside child elements is dropped once any child exists.
                    text.append(parser.getText());
                    break;
                case XmlPullParser.END_TAG:
                    if (children != null) {
                        return children;
                    }
                    // An element without children or text gives an empty string.
                    return text.toString().trim();
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
