/*
 * Set of signature strings converted to and from a JSON object holding one "Signatures" array.
 */
package com.jalvibex.library;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureSet implements JsonSerializable {

  private static final String tag = "g0";

  public final HashSet<String> signatures;

  private static class JsonNames {
    static final String SIGNATURES = "Signatures";
  }

  /**
   * Null input and malformed JSON give null, a missing key gives an empty set, and repeated
   * strings collapse into one entry.
   */
  public static SignatureSet fromJson(final String jsonString) {
    if (jsonString == null) {
      return null;
    }
    SignatureSet result = new SignatureSet();
    try {
      JSONObject obj = new JSONObject(jsonString);
      if (obj.has(JsonNames.SIGNATURES)) {
        JSONArray signatures = obj.getJSONArray(JsonNames.SIGNATURES);
        for (int i = 0; i < signatures.length(); i++) {
          result.signatures.add(signatures.getString(i));
        }
      }
    } catch (Exception e) {
      DebugLogger.error(tag, "Failed to parse json for: " + jsonString, e);
      return null;
    }
    return result;
  }

  public SignatureSet() {
    signatures = new HashSet<>();
  }

  @Override
  public JSONObject toJsonObject() {
    JSONObject result = new JSONObject();
    try {
      // Array order follows HashSet iteration, not insertion; if put fails, the error is logged
      // and the object is returned without the key.
      result.put(JsonNames.SIGNATURES, new JSONArray(signatures));
    } catch (Exception e) {
      DebugLogger.error(tag, "Failed to convert to json.", e);
    }
    return result;
  }
}
