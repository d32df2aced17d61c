package palio.compiler;

/**
 * What a parser made of a construct, and the index just past it.
 */
public class ParseResult {

	public final Object result;
	public final int end;

	public ParseResult(Object result, int end) {
		this.result = result;
		this.end = end;
	}
}
