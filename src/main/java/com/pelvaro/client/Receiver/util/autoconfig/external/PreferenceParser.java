/*
 * Reads a preferences XML resource and collects each ListPreference and CheckBoxPreference default
 * value into a map keyed by the preference key. parse opens the resource and hands it to populate,
 * which steps through the tags. For each supported start tag, addEntry pulls the key and the typed
 * default from the parser's current attributes. List defaults that are resource references are
 * resolved through the caller's decoder.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Xml;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PreferenceParser {
  private static final String TAG = "PreferenceParser";
  private static final String KEY = "key";
  /**
   * Other tags add no entry, but their child tags are still visited.
   */
  private final List<String> supportedTags =
      Arrays.asList("ListPreference", "CheckBoxPreference");

  private void addEntry(
      AttributeSet attributes, Map<String, PreferenceMetaData.TypedValue> map, String tagName, UnaryOperator<String> resourceDecoder) {
    String key = getAttribute(KEY, attributes);
    // A tag without a key or without a usable default is dropped; a repeated key replaces the
    // earlier value.
    if (key != null) {
      PreferenceMetaData.TypedValue value = getValue(tagName, attributes, resourceDecoder);
      if (value != null) {
        map.put(key, value);
      }
    }
  }

  private String decode(String value, UnaryOperator<String> resourceDecoder) {
    // Only values starting with "@" go to the decoder; e.g. a plain "auto" is returned unchanged.
    if (value.startsWith("@")) {
      return resourceDecoder.apply(value);
    }
    return value;
  }

  private String getAttribute(String attributeToGet, AttributeSet attributes) {
    // Linear scan by attribute name; the first match wins and null means the attribute is absent.
    int count = attributes.getAttributeCount();
    for (int i = 0; i < count; ++i) {
      String attribute = attributes.getAttributeName(i);
      if (attributeToGet.equals(attribute)) {
        return attributes.getAttributeValue(i);
      }
    }
    return null;
  }

  private PreferenceMetaData.TypedValue getValue(String tagName, AttributeSet attributes, UnaryOperator<String> resourceDecoder) {
    String value = getAttribute("defaultValue", attributes);
    if (value == null) {
      return null;
    }

    // Respect types needed for the value
    switch (tagName) {
      case "ListPreference":
        // Only list defaults are decoded.
        return new PreferenceMetaData.TypedValue<>(
            1, decode(value, resourceDecoder));

      case "CheckBoxPreference":
        // parseBoolean gives true only for "true" in any letter case; "1" or "yes" become false.
        return new PreferenceMetaData.TypedValue<>(
            3, Boolean.parseBoolean(value));
    }
    return null;
  }

  private void populate(
      final XmlResourceParser xmlResourceParser, AttributeSet attributes,
      Map<String,
          PreferenceMetaData.TypedValue> map, UnaryOperator<String> resourceDecoder)
      throws IOException, XmlPullParserException {
    // Stops at document end or at the end tag closing the element that was current on entry; from
    // parse this is depth 0, so the whole document is read.
    int outerDepth = xmlResourceParser.getDepth();
    int type;
    while (((type = xmlResourceParser.next()) != XmlPullParser.END_DOCUMENT)
        && (type != XmlPullParser.END_TAG || xmlResourceParser.getDepth() > outerDepth)) {
      if (type == XmlPullParser.START_TAG) {
        String tagName = xmlResourceParser.getName();
        if (this.supportedTags.contains(tagName)) {
          addEntry(attributes, map, tagName, resourceDecoder);
        }
      }
    }
  }

  Map<String, PreferenceMetaData.TypedValue> parse(
      Context applicationContext, int preferencesResourceId, UnaryOperator<String> resourceDecoder) {
    XmlResourceParser xmlResourceParser = applicationContext
        .getResources()
        .getXml(preferencesResourceId);
    Map<String, PreferenceMetaData.TypedValue> map = new ArrayMap<>();
    try {
      // The parser implements AttributeSet itself, so this set always reports the attributes of
      // whichever tag the parser is on when addEntry reads it.
      AttributeSet attributes = Xml.asAttributeSet(xmlResourceParser);
      populate(
          xmlResourceParser,
          attributes,
          map,
          resourceDecoder);
    } catch (IOException | XmlPullParserException e) {
      // On a read or parse error the entries collected before the failure are still returned.
      AppLog.errorWithThrowable(TAG, "getDefaults: Failed with", e);
    }
    // Reached after both a normal read and a caught failure.
    xmlResourceParser.close();
    return map;
  }
}
