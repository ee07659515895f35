/*
 * Reads and writes JSON for the adapter. parseObject runs a recursive-descent parser over one
 * string: the instance holds the text and a cursor, and every private reader starts at the cursor
 * and moves it past what it consumed. value picks object, array, string, number or literal from
 * the next character. Any failure comes from error(), which reports the cursor offset as an
 * IllegalArgumentException. stringify walks maps, collections, numbers and booleans in their own
 * iteration order, and quotes everything else, so a LinkedHashMap from parseObject is written back
 * with its keys in the same order.
 */
package ai.talsavan.pssuite.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The adapter's JSON, by hand: the jar runs inside the host's JVM and carries no library.
final class Json {

  private final String text;
  /**
   * Index of the next unread character, shared by all readers and only ever moved forward.
   */
  private int at;

  private Json(String text) {
    this.text = text;
  }

  /**
   * Exactly one JSON object, keys in order. Whole numbers become Long, other numbers Double. Any
   * other input throws IllegalArgumentException, which apply answers with bad_request.
   */
  static Map<String, Object> parseObject(String text) {
    if (text == null) throw new IllegalArgumentException("no body");
    Json parser = new Json(text);
    parser.skipSpace();
    // Checked before value() so that a top-level array, string or number is refused here; value()
    // alone would accept them, and the cast below would then throw ClassCastException instead of
    // IllegalArgumentException.
    if (parser.peek() != '{') throw parser.error();
    Object value = parser.value();
    parser.skipSpace();
    // Anything but whitespace after the object fails, e.g. {"queue":1} x fails with the offset of
    // the x.
    if (parser.at != text.length()) throw parser.error();
    @SuppressWarnings("unchecked")
    Map<String, Object> object = (Map<String, Object>) value;
    return object;
  }

  // Compact and deterministic, since record fingerprints hash this text.
  static String stringify(Object value) {
    StringBuilder out = new StringBuilder();
    write(value, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    if (value == null) {
      out.append("null");
    } else if (value instanceof Map) {
      out.append('{');
      Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry<?, ?> entry = entries.next();
        // Keys that are not strings are written with String.valueOf, so the key 5 becomes "5".
        quote(String.valueOf(entry.getKey()), out);
        out.append(':');
        write(entry.getValue(), out);
        // The comma is written only when another entry follows, so there is never a trailing one:
        // {a=1, b=2} gives {"a":1,"b":2}.
        if (entries.hasNext()) out.append(',');
      }
      out.append('}');
    } else if (value instanceof Collection) {
      out.append('[');
      Iterator<?> items = ((Collection<?>) value).iterator();
      while (items.hasNext()) {
        write(items.next(), out);
        if (items.hasNext()) out.append(',');
      }
      out.append(']');
    } else if (value instanceof Number || value instanceof Boolean) {
      // Written with toString, so Long 5 gives 5 but Double 5.0 gives 5.0, and the two hash
      // differently.
      out.append(value);
    } else {
      // Strings, and any host value passed through as it is, by its toString().
      quote(value.toString(), out);
    }
  }

  private static void quote(String value, StringBuilder out) {
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        case '\b': out.append("\\b"); break;
        case '\f': out.append("\\f"); break;
        default:
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    out.append('"');
  }

  /**
   * Leading whitespace is skipped here; trailing whitespace is left for the caller.
   */
  private Object value() {
    skipSpace();
    char c = peek();
    if (c == '{') return object();
    if (c == '[') return array();
    if (c == '"') return string();
    if (c == '-' || (c >= '0' && c <= '9')) return number();
    if (text.startsWith("true", at)) return word("true", Boolean.TRUE);
    if (text.startsWith("false", at)) return word("false", Boolean.FALSE);
    if (text.startsWith("null", at)) return word("null", null);
    throw error();
  }

  private Map<String, Object> object() {
    Map<String, Object> object = new LinkedHashMap<>();
    // Steps over the brace that value() already peeked.
    at++;
    skipSpace();
    if (peek() == '}') {
      at++;
      return object;
    }
    while (true) {
      skipSpace();
      // Keys must be double-quoted, so {'a':1} fails here, and so does a trailing comma as in
      // {"a":1,}.
      if (peek() != '"') throw error();
      String key = string();
      skipSpace();
      expect(':');
      // A repeated key replaces the earlier value but keeps the first key's position in the
      // LinkedHashMap.
      object.put(key, value());
      skipSpace();
      if (peek() == '}') {
        at++;
        return object;
      }
      expect(',');
    }
  }

  private List<Object> array() {
    List<Object> array = new ArrayList<>();
    at++;
    skipSpace();
    if (peek() == ']') {
      at++;
      return array;
    }
    while (true) {
      // After a comma value() must find a value, so [1,] fails on the ].
      array.add(value());
      skipSpace();
      if (peek() == ']') {
        at++;
        return array;
      }
      expect(',');
    }
  }

  private String string() {
    StringBuilder out = new StringBuilder();
    at++;
    while (true) {
      // next() throws at the end of the text, so an unterminated string fails instead of looping.
      char c = next();
      if (c == '"') return out.toString();
      // Raw control characters inside a string are refused; they must arrive escaped.
      if (c < 0x20) throw error();
      if (c != '\\') {
        out.append(c);
        continue;
      }
      char escaped = next();
      switch (escaped) {
        case '"': case '\\': case '/': out.append(escaped); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'n': out.append('\n'); break;
        case 'r': out.append('\r'); break;
        case 't': out.append('\t'); break;
        case 'u':
          int code = 0;
          for (int i = 0; i < 4; i++) {
            int digit = Character.digit(next(), 16);
            if (digit < 0) throw error();
            code = code * 16 + digit;
          }
          out.append((char) code);
          break;
        default: throw error();
      }
    }
  }

  private Object number() {
    int start = at;
    if (peek() == '-') at++;
    // JSON allows no leading zero before other digits.
    if (peek() == '0') {
      // Takes a lone 0, so "-0" is accepted, while in "01" the 1 is left over and the caller
      // rejects it.
      at++;
    } else if (!digits()) {
      throw error();
    }
    // Stays true only without fraction or exponent, so "1.0" and "1e2" give Double even though
    // their values are whole.
    boolean whole = true;
    if (peek() == '.') {
      at++;
      whole = false;
      // At least one digit must follow the point, so "1." fails.
      if (!digits()) throw error();
    }
    if (peek() == 'e' || peek() == 'E') {
      at++;
      whole = false;
      if (peek() == '+' || peek() == '-') at++;
      if (!digits()) throw error();
    }
    String number = text.substring(start, at);
    if (whole) {
      try {
        // Overflow is the only way this throws, since the grammar above has already been checked.
        // For example "9223372036854775808" falls through to Double 9.223372036854776E18.
        return Long.parseLong(number);
      } catch (NumberFormatException tooLong) {
        // A whole number past the range of long is kept as a Double.
      }
    }
    return Double.parseDouble(number);
  }

  private boolean digits() {
    int start = at;
    while (peek() >= '0' && peek() <= '9') at++;
    return at > start;
  }

  private Object word(String word, Object value) {
    // The caller has already matched the word with startsWith.
    at += word.length();
    return value;
  }

  private void expect(char c) {
    if (peek() != c) throw error();
    at++;
  }

  private void skipSpace() {
    while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
  }

  // '\0' past the end, which no rule accepts.
  private char peek() {
    return at < text.length() ? text.charAt(at) : '\0';
  }

  private char next() {
    if (at >= text.length()) throw error();
    return text.charAt(at++);
  }

  private IllegalArgumentException error() {
    // Returned rather than thrown, so callers write throw error() and the compiler sees that path
    // end.
    return new IllegalArgumentException("bad JSON at " + at);
  }
}
