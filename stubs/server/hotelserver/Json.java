// Part of the stand-in for the hotel's CMS server (see HotelServer): a small JSON reader and
// writer, so the server needs nothing beyond the JDK. Objects are LinkedHashMaps, arrays are
// ArrayLists, whole numbers are Longs, other numbers Doubles, JSON null is Java null.
package hotelserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON by recursive descent with one cursor, pos, moving through s: value looks at the next
 * character and hands off to object, array, string or number, each of which leaves pos just past
 * what it read. parse then requires that only whitespace remains, and parseObject that the result
 * is a map. Errors are IllegalArgumentExceptions giving the position. write turns the same value
 * types back into text, adding no whitespace and quoting keys and any value that is not a map,
 * list, number, boolean or null.
 */
final class Json {

	private final String s;
	private int pos;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.space();
		if (p.pos != p.s.length()) throw p.error("trailing text");
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		Object value = parse(text);
		if (!(value instanceof Map)) throw new IllegalArgumentException("JSON object expected");
		return (Map<String, Object>) value;
	}

	private Object value() {
		space();
		if (pos >= s.length()) throw error("value expected");
		char c = s.charAt(pos);
		if (c == '{') return object();
		if (c == '[') return array();
		if (c == '"') return string();
		if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
		if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
		if (s.startsWith("null", pos)) { pos += 4; return null; }
		return number();
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		pos++;
		space();
		if (peek() == '}') { pos++; return map; }
		while (true) {
			space();
			if (peek() != '"') throw error("key expected");
			String key = string();
			space();
			if (peek() != ':') throw error("':' expected");
			pos++;
			map.put(key, value());
			space();
			char c = peek();
			pos++;
			if (c == '}') return map;
			if (c != ',') throw error("',' or '}' expected");
		}
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<Object>();
		pos++;
		space();
		if (peek() == ']') { pos++; return list; }
		while (true) {
			list.add(value());
			space();
			char c = peek();
			pos++;
			if (c == ']') return list;
			if (c != ',') throw error("',' or ']' expected");
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= s.length()) throw error("unterminated string");
			char c = s.charAt(pos++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			char e = s.charAt(pos++);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
				default: sb.append(e); break;
			}
		}
	}

	private Object number() {
		int start = pos;
		while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
		String num = s.substring(start, pos);
		if (num.isEmpty()) throw error("unexpected character");
		if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private char peek() {
		return pos < s.length() ? s.charAt(pos) : '\0';
	}

	private void space() {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + pos);
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first) sb.append(',');
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}
}
