/*
 * Checks a custom playback order of lesson lines and turns it into 0-based line indices, and
 * formats a stored order back into 1-based text.
 */
package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LessonSequence {
  static JSONArray clean(Object value, int lineCount) throws Exception {
    // A missing or blank value returns null, which means no custom order.
    if (value == null || value == JSONObject.NULL || value.toString().trim().isEmpty()) return null;
    JSONArray source;
    if (value instanceof String) {
      // Typed line numbers are 1-based.
      source = new JSONArray();
      // For example, "1, 3 2" becomes [0, 2, 1]; a token that is not a number throws
      // NumberFormatException.
      for (String token : ((String) value).trim().split("[\\s,]+")) source.put(Integer.parseInt(token) - 1);
    } else if (value instanceof JSONArray) {
      source = (JSONArray) value;
    } else throw new IllegalArgumentException("Choose line numbers for playback order");
    if (source.length() < 1 || source.length() > 128) throw new IllegalArgumentException("Use 1–128 line visits");
    JSONArray out = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      double d = source.getDouble(i);
      // Each entry must be a whole number in [0, lineCount); with 4 lines, 4 or 1.5 is rejected.
      if (d != Math.floor(d) || d < 0 || d >= lineCount) {
        throw new IllegalArgumentException("Playback order uses a line that is no longer available");
      }
      out.put((int) d);
    }
    return out;
  }

  static String text(Object value) {
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<String> lines = new ArrayList<>();
      // [0, 2] becomes "1, 3".
      for (int i = 0; i < array.length(); i++) lines.add(String.valueOf(array.optInt(i) + 1));
      return String.join(", ", lines);
    }
    return value == null || value == JSONObject.NULL ? "" : value.toString();
  }
}
