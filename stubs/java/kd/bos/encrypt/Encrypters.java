// Stand-in for the platform: reversible encoding of secrets. Decoding text that was never
// encoded throws.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
	private static final String PREFIX = "{enc}";

	public static String encode(String text) {
		return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			throw new IllegalArgumentException("not an encoded text");
		}
		return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}
