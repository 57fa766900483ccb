// Stand-in for the YouTube Data API's partial responses (the "fields" parameter, e.g.
// "etag,items(id,snippet(title,thumbnails(default(url))))"), applied to an answer before it is sent.
package youtube.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FieldMask {
    // true: the whole value is selected; otherwise only the named children
    private boolean all;
    private final Map<String, FieldMask> children = new LinkedHashMap<>();

    private String text;
    private int pos;

    static FieldMask parse(String fields) {
        FieldMask root = new FieldMask();
        root.text = fields.replaceAll("\\s", "");
        root.pos = 0;
        root.parseList(root);
        if (root.pos != root.text.length()) {
            throw new IllegalArgumentException("Invalid field selection " + fields);
        }
        return root;
    }

    // list := item (',' item)*
    private void parseList(FieldMask into) {
        parseItem(into);
        while (pos < text.length() && text.charAt(pos) == ',') {
            pos++;
            parseItem(into);
        }
    }

    // item := name ('/' item | '(' list ')')?
    private void parseItem(FieldMask into) {
        int start = pos;
        while (pos < text.length() && ",()/".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw new IllegalArgumentException("Invalid field selection " + text);
        }
        // '*' is taken as a plain field name here, not as the wildcard the real fields syntax
        // accepts.
        FieldMask child = into.children.get(text.substring(start, pos));
        if (child == null) {
            child = new FieldMask();
            into.children.put(text.substring(start, pos), child);
        }
        if (pos < text.length() && text.charAt(pos) == '/') {
            pos++;
            parseItem(child);
        } else if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            parseList(child);
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw new IllegalArgumentException("Invalid field selection " + text);
            }
            pos++;
        } else {
            child.all = true;
        }
    }

    /** Keeps the selected parts of value; objects left empty are dropped, arrays are kept. */
    @SuppressWarnings("unchecked")
    Object apply(Object value) {
        if (all) {
            return value;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                list.add(apply(o));
            }
            return list;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, FieldMask> e : children.entrySet()) {
            // A name the value lacks is skipped, even one no resource has; the real API answers an
            // unknown field with an invalid field selection error.
            if (!map.containsKey(e.getKey())) {
                continue;
            }
            Object v = e.getValue().apply(map.get(e.getKey()));
            if (v instanceof Map && ((Map<?, ?>) v).isEmpty()) {
                continue;
            }
            out.put(e.getKey(), v);
        }
        return out;
    }
}
