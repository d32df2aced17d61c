package palio.compiler;

public class PalioCompilerUtils {

	/**
	 * Returns the index of the quote that closes the string literal opening at start, past
	 * backslash escapes, or -1 when there is none.
	 */
	public static int endOfString(String source, int start) {
		for (int i = start + 1; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '"') {
				return i;
			}
		}
		return -1;
	}
}
