/*
 * Helpers for pull parsing: skipping a whole element, and reading a boolean attribute that may be
 * a literal or a resource reference.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
  /**
   * The parser must sit on START_TAG; depth counting stops at the matching END_TAG, so for
   * <a><b/></a> the count goes 1, 2, 1, 0 and the parser is left on </a>.
   */
  public static void skipElement(final XmlPullParser parser)
          throws XmlPullParserException, IOException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int nestingCount = 1;
    while (nestingCount != 0) {
      switch (parser.next()) {
      case XmlPullParser.START_TAG:
        nestingCount++;
        break;

      case XmlPullParser.END_TAG:
        nestingCount--;
        break;
      }
    }
  }

  public static boolean getBooleanAttribute(final Context context, final XmlResourceParser parser, final String attribute, final boolean defaultValue) {
    final String namespace = "http://schemas.android.com/apk/res-auto";
    // A reference such as @bool/x is resolved through resources; a literal true or false, or the
    // default when the attribute is absent, comes from the parser.
    int resId = parser.getAttributeResourceValue(namespace, attribute, 0);
    if (resId != 0) {
      return context.getResources().getBoolean(resId);
    }
    return parser.getAttributeBooleanValue(namespace, attribute, defaultValue);
  }
}
