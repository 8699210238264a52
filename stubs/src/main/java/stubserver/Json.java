/*
 * A tiny JSON reader and writer for the stand-in server (no library on its class path): objects
 * become LinkedHashMap, arrays ArrayList, numbers Long or Double, plus String, Boolean and null.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses one JSON value; IllegalArgumentException on malformed text. */
    public static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.skip();
        if (p.i != p.s.length()) {
            throw p.error();
        }
        return v;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad JSON at " + i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }

    private char next() {
        skip();
        if (i >= s.length()) {
            throw error();
        }
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            if (peek('}')) {
                return m;
            }
            do {
                if (next() != '"') {
                    throw error();
                }
                String k = string();
                if (next() != ':') {
                    throw error();
                }
                m.put(k, value());
            } while (more('}'));
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<Object>();
            if (peek(']')) {
                return l;
            }
            do {
                l.add(value());
            } while (more(']'));
            return l;
        }
        if (c == '"') {
            return string();
        }
        int start = --i;
        while (i < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String w = s.substring(start, i);
        if (w.equals("null")) {
            return null;
        } else if (w.equals("true") || w.equals("false")) {
            return Boolean.valueOf(w);
        }
        try {
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    /** Consumes c if it comes next. */
    private boolean peek(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    /** After an element: true on ',', false on the closing character. */
    private boolean more(char close) {
        char c = next();
        if (c == ',') {
            return true;
        } else if (c == close) {
            return false;
        }
        throw error();
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i++);
            if (c == '"') {
                return b.toString();
            } else if (c == '\\') {
                char e = s.charAt(i++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b'
                            : e == 'f' ? '\f' : e);
                }
            } else {
                b.append(c);
            }
        }
    }

    /** Writes a value built of Map, List (or array of Object), String, Number, Boolean and null. */
    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List || v instanceof Object[]) {
            b.append('[');
            String sep = "";
            for (Object o : v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v)) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
