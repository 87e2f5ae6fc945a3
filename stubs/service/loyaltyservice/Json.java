package loyaltyservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The smallest JSON reader and writer the service replacement needs (JDK only, no org.json).
 * Reading gives LinkedHashMap (objects, key order kept), ArrayList, String, Long (whole numbers),
 * Double (other numbers), Boolean and null. Writing takes the same kinds (any Map, Collection,
 * Number, Boolean, String, null) and escapes every character outside printable ASCII as \\uXXXX,
 * so an answer reads the same whatever charset the client decodes it with.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	/** Parses one JSON value; IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json reader = new Json(text);
		Object value = reader.value();
		reader.skipSpace();
		if (reader.pos != text.length()) {
			throw reader.error("text after the value");
		}
		return value;
	}

	private Object value() {
		skipSpace();
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			if (!close('}')) {
				do {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
				} while (close(','));
				expect('}');
			}
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			if (!close(']')) {
				do {
					list.add(value());
				} while (close(','));
				expect(']');
			}
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (Object literal : new Object[] { Boolean.TRUE, Boolean.FALSE, null }) {
			String word = String.valueOf(literal);
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return literal;
			}
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error("unexpected text");
		}
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			} else if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			if (e == 'u') {
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
			} else {
				int i = "bfnrt".indexOf(e);
				sb.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : e); // otherwise '"', '\\' or '/'
			}
		}
		throw error("unterminated string");
	}

	/** Skips space, then consumes c if it comes next. */
	private boolean close(char c) {
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!close(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at offset " + pos);
	}

	/** Writes a value as compact JSON text. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append(sep.equals("{") ? "{}" : "}");
		} else if (value instanceof Collection) {
			String sep = "[";
			for (Object item : (Collection<?>) value) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(sep.equals("[") ? "[]" : "]");
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
		} else if (value == null || value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
