// Stand-in for the platform: a condition on an entity property ("=", "<>", ">", "<", ">=", "<=",
// "like", "in").
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {
	private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<|like|in)\\s*\\(?\\s*\\?\\s*\\)?\\s*", Pattern.CASE_INSENSITIVE);

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/** A condition written as "property op ?" with its value. */
	public static QFilter of(String expression, Object... params) {
		Matcher m = EXPRESSION.matcher(expression);
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported filter: " + expression);
		}
		return new QFilter(m.group(1), m.group(2), params[0]);
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
	}
}
