/*
 * Parses a flat JSON-like object into a WSData of string values and arrays of nested objects, and
 * parses a request path with a query string into a WSData holding an "action" plus key/value
 * pairs. parse reads each key up to an unquoted ':' using indexOf, which ignores characters inside
 * double-quoted strings. A plain value runs to the next unquoted ',' and is trimmed and unquoted
 * by extractValue. A value opening with '[' is bounded by indexOfClosure, which counts nested
 * brackets, and each '{...}' item inside it is parsed recursively. On any error parse returns what
 * it has gathered so far, and parseURI returns null.
 */
package ws.impl;

import ws.bridge.WSData;

class WSDataParser {

    private WSDataParser() {
    }

    public static WSData parse(String data) {
        WSData wsData = new WSData();
        try {
            data = data.trim();
            // Text without surrounding braces yields an empty WSData; empty or null input throws
            // here, is caught below, and also yields an empty WSData.
            if (data.charAt(0) != '{' || data.charAt(data.length() - 1) != '}') {
                return wsData;
            }

            // len is the index of the closing '}', so the scan stops before it; ind starts just
            // after '{'.
            int len = data.length() - 1;
            int ind = 1;
            int tmp;
            int closure;
            int item_start;
            String key;
            int pos;
            while (ind < len) {
                tmp = indexOf(data, ':', ind);
                if (tmp < 0) {
                    break;
                }
                // Example: for {"a": "1", "b": 2} the first key is "a" with value "1"; the second
                // value "2" has no trailing comma, so it runs up to len and excludes the '}'.
                key = extractValue(data, ind, tmp);

                // skip spaces
                ind = tmp + 1;
                while (ind < len && Character.isWhitespace(data.charAt(ind))) {
                    ind++;
                }

                if (data.charAt(ind) == '[') {
                    wsData.createArray(key);
                    // If no matching ']' is found, the rest of the text is treated as the array.
                    closure = indexOfClosure(data, ']', ind);
                    if (closure < 0) {
                        closure = data.length();
                    }
                    item_start = ind + 1;
                    while (Character.isWhitespace(data.charAt(item_start))) {
                        item_start++;
                    }

                    // json_end is the last non-space character before ']', so an item must close
                    // at or before it to be accepted.
                    int json_end = closure - 1;
                    while (Character.isWhitespace(data.charAt(json_end))) {
                        json_end--;
                    }
                    // this is in fact a JSON array...
                    WSData.Array array = wsData.getArray(key);

                    int item_end;
                    String json;
                    while (item_start < json_end) {
                        // Items are located by the next unquoted '{', so commas and spaces between
                        // items are skipped without being checked.
                        item_start = indexOf(data, '{', item_start);
                        if (item_start > json_end || item_start < 0) {
                            break;
                        }
                        item_end = indexOfClosure(data, '}', item_start);
                        if (item_end > json_end || item_end < 0) {
                            break;
                        }
                        json = data.substring(item_start, item_end + 1);
                        array.add(parse(json));
                        item_start = item_end + 1;
                    }
                    // continue scanning after the array's closing ']' and the ',' that follows it
                    pos = indexOf(data, ',', closure);
                    // With no ',' after the array, the scan ends.
                    ind = pos < 0 ? len : pos + 1;
                } else {
                    pos = indexOf(data, ',', ind);
                    if (pos < 0 || pos > len) {
                        pos = len;
                    }
                    wsData.setValue(key, extractValue(data, ind, pos));
                    ind = pos + 1;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return wsData;
    }

    /**
     * Trims whitespace inside the range [s, e) clamped to the string, then strips one pair of
     * enclosing double quotes, leaving escapes inside as they are; a blank range gives "".
     * Example: "  \"abc\" " gives abc.
     */
    private static String extractValue(String cfg, int s, int e) {
        if (s < 0) s = 0;
        if (e > cfg.length()) e = cfg.length();
        while (s < e && Character.isWhitespace(cfg.charAt(s))) {
            s++;
        }
        while (s < e && Character.isWhitespace(cfg.charAt(e - 1))) {
            e--;
        }
        if (s >= e) return "";

        if (cfg.charAt(s) == '"' && cfg.charAt(e - 1) == '"') {
            s++;
            e--;
        }
        return cfg.substring(s, e);
    }

    /**
     * Returns the index of the c that closes the opener at off, counting further unquoted copies
     * of that opener as nesting, or -1 when unbalanced. The next opener and closer positions are
     * cached in tmpo and tmpc and searched again only once off passes them. Example: "[[a],[b]]"
     * from 0 counts two opens and two closes, then the third ']' at index 8 makes closes exceed
     * opens and is returned.
     */
    private static int indexOfClosure(String line, char c, int off) {
        try {
            char o = line.charAt(off);
            int onum = 0; /* opens */
            int cnum = 0; /* closes */

            int tmpo = -1; /* last found open */
            int tmpc = -1; /* last found close */

            /* search starts after the opening char */
            off++;
            while (off < line.length()) {
                if (tmpo < off) {
                    tmpo = indexOf(line, o, off);
                }

                if (tmpc < off) {
                    tmpc = indexOf(line, c, off);
                }

                // Once no opener remains, every further closer is counted until one outnumbers the
                // opens.
                if (tmpo < 0 || tmpc < 0) {
                    /* if reached end of line */
                    if (tmpo < 0 && tmpc >= 0) {
                        cnum++;
                        if (cnum > onum) {
                            return tmpc;
                        }
                        off = tmpc + 1;
                        continue;
                    }
                    return -1;
                }

                if (tmpo < tmpc) {
                    onum++;
                    off = tmpo + 1;
                } else {
                    cnum++;
                    off = tmpc + 1;
                }
                if (cnum > onum) {
                    return tmpc;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return -1;
    }

    /**
     * String state starts as "outside" at off, so off must not lie inside a quoted string; a quote
     * preceded by a backslash does not toggle the state.
     */
    private static int indexOf(String line, char o, int off) {
        boolean str = false;
        for (int i = off; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                /* check for escape char on string */
                if ((i <= 0) || line.charAt(i - 1) != '\\') {
                    str = !str;
                }
            }
            /* matches inside strings are ignored */
            if (!str && c == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The action is the text after the last '/' up to '?'. Each '&'-separated pair that has an '='
     * sets a trimmed key and value with no percent-decoding. Example: "/api/quote?sym=X&n=2" gives
     * action "quote", sym "X" and n "2".
     */
    public static WSData parseURI(String URI) {
        try {
            int st_pos = URI.lastIndexOf('/');
            if (st_pos < 0) return null;

            WSData wsData = new WSData();
            String key = null;
            String val;
            int kstart = -1;
            int vstart = -1;
            int ind = URI.indexOf('?', st_pos + 1);
            if (ind < 0) {
                val = URI.substring(st_pos + 1).trim();
            } else {
                val = URI.substring(st_pos + 1, ind);
            }
            wsData.setValue("action", val);
            // ind > 0 here means a '?' was found, since it was searched from after the '/'.
            if (ind > 0) {
                int lstart = ind;
                int lend;
                int llen = URI.length();
                while (lstart < llen) {
                    // Steps past the '?' or '&' that begins this pair.
                    lstart++;
                    lend = URI.indexOf('&', lstart + 1);
                    if (lend < 0 || lend > llen) lend = llen;
                    kstart = lstart;
                    vstart = URI.indexOf('=', kstart + 1);
                    // A missing '=' or one beyond the next '&' means the pair has no value and it
                    // is skipped.
                    if (vstart > 0 && vstart < lend) {
                        key = URI.substring(kstart, vstart).trim();
                        val = URI.substring(vstart + 1, lend).trim();
                        wsData.setValue(key, val);
                    }
                    lstart = lend;
                }
            }
            return wsData;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }
}
