package palio;

import palio.pelements.PObject;

/**
 * The object that runs and the parameters it was called with.
 */
public class ObjectExecutionContext {

	private final PObject object;
	private final Object[] parameters;

	public ObjectExecutionContext(PObject object, Object[] parameters) {
		this.object = object;
		this.parameters = parameters;
	}

	public PObject getObject() {
		return object;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
