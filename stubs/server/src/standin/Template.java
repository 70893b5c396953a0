// Stand-in for the app's server: fills the `format` templates the app sends
// ({field}, {field t=PATTERN}, <name>...</name> blocks) from a record, escaping each value for
// every level of quoted JSON text it lands in.
package standin;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Template {
    private static final Pattern FIELD = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_]*)(?:\\s+t=([^}]*))?\\}");
    private static final Pattern OPEN = Pattern.compile("<([A-Za-z_][A-Za-z0-9_]*)>");

    private interface Node { void render(StringBuilder out, Map<String, Object> rec); }

    private final List<Node> nodes;

    public Template(String text) {
        nodes = parse(text, new ArrayDeque<Character>());
    }

    /** Renders one record. */
    public String render(Map<String, Object> rec) {
        StringBuilder b = new StringBuilder();
        for (Node n : nodes) n.render(b, rec);
        return b.toString();
    }

    /** Renders each record and joins them with sep. */
    public String renderList(List<Map<String, Object>> recs, String sep) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < recs.size(); k++) {
            if (k > 0) b.append(sep);
            b.append(render(recs.get(k)));
        }
        return b.toString();
    }

    private static List<Node> parse(String t, Deque<Character> quotes) {
        List<Node> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            if (c == '<') {
                Matcher m = OPEN.matcher(t).region(i, t.length());
                if (m.lookingAt()) {
                    String name = m.group(1);
                    int end = closing(t, name, m.end());
                    if (end >= 0) {
                        flush(out, text);
                        out.add(block(name, parse(t.substring(m.end(), end), new ArrayDeque<>(quotes))));
                        i = end + name.length() + 3;
                        continue;
                    }
                }
            } else if (c == '{') {
                Matcher m = FIELD.matcher(t).region(i, t.length());
                if (m.lookingAt()) {
                    flush(out, text);
                    out.add(field(m.group(1), m.group(2), new ArrayList<>(quotes)));
                    i = m.end();
                    continue;
                }
            } else if (c == '\'' || c == '"') {
                if (!quotes.isEmpty() && quotes.peek() == c) quotes.pop();
                else quotes.push(c);
            }
            text.append(c);
            i++;
        }
        flush(out, text);
        return out;
    }

    private static int closing(String t, String name, int from) {
        String open = "<" + name + ">", close = "</" + name + ">";
        int depth = 1, i = from;
        while (true) {
            int o = t.indexOf(open, i), c = t.indexOf(close, i);
            if (c < 0) return -1;
            if (o >= 0 && o < c) { depth++; i = o + open.length(); continue; }
            if (--depth == 0) return c;
            i = c + close.length();
        }
    }

    private static void flush(List<Node> out, StringBuilder text) {
        if (text.length() == 0) return;
        final String s = text.toString();
        text.setLength(0);
        out.add((b, rec) -> b.append(s));
    }

    @SuppressWarnings("unchecked")
    private static Node block(final String name, final List<Node> inner) {
        return (b, rec) -> {
            Object v = get(rec, name);
            if (v instanceof Map) {
                for (Node n : inner) n.render(b, (Map<String, Object>) v);
            } else if (v instanceof List) {
                for (Object item : (List<Object>) v) {
                    if (item instanceof Map) for (Node n : inner) n.render(b, (Map<String, Object>) item);
                }
            }
        };
    }

    private static Node field(final String name, final String pattern, final List<Character> quotes) {
        // quotes: innermost first
        return (b, rec) -> {
            String v = format(get(rec, name), pattern);
            boolean innermost = true;
            for (char q : quotes) { v = escape(v, q, innermost); innermost = false; }
            b.append(v);
        };
    }

    static Object get(Map<String, Object> rec, String name) {
        if (rec == null) return null;
        if (rec.containsKey(name)) return rec.get(name);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    static String format(Object v, String pattern) {
        if (v == null) return "";
        if (pattern == null || pattern.trim().isEmpty()) return str(v);
        pattern = pattern.trim();
        if (pattern.matches("\\d+")) {
            double d;
            try { d = Double.parseDouble(str(v)); } catch (NumberFormatException e) { return str(v); }
            int places = Integer.parseInt(pattern);
            StringBuilder p = new StringBuilder("0");
            if (places > 0) { p.append('.'); for (int k = 0; k < places; k++) p.append('0'); }
            return new DecimalFormat(p.toString()).format(d);
        }
        Date date = toDate(v);
        return date == null ? str(v) : new SimpleDateFormat(pattern).format(date);
    }

    static String str(Object v) {
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    static Date toDate(Object v) {
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = str(v).trim();
        if (s.isEmpty()) return null;
        if (s.matches("\\d{9,}")) return new Date(Long.parseLong(s));
        for (String p : new String[] {"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (Exception e) {
                // next pattern
            }
        }
        return null;
    }

    private static String escape(String v, char q, boolean innermost) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            if (c == '\\') b.append("\\\\");
            else if (c == q) b.append('\\').append(c);
            else if (innermost && c == '\n') b.append("\\n");
            else if (innermost && c == '\r') b.append("\\r");
            else if (innermost && c == '\t') b.append("\\t");
            else if (innermost && c < 0x20) continue;
            else b.append(c);
        }
        return b.toString();
    }
}
