package palio;

/**
 * State of one request on one thread: the running object's context and the output that Palio
 * code writes to.
 */
public class Current {

	private final Instance instance;
	private ObjectExecutionContext objectExecutionContext;
	private StringBuffer output = new StringBuffer();

	public Current(Instance instance) {
		this.instance = instance;
	}

	public Instance getInstance() {
		return instance;
	}

	public ObjectExecutionContext getObjectExecutionContext() {
		return objectExecutionContext;
	}

	public void setObjectExecutionContext(ObjectExecutionContext objectExecutionContext) {
		this.objectExecutionContext = objectExecutionContext;
	}

	public StringBuffer getOutput() {
		return output;
	}

	public void setOutput(StringBuffer output) {
		this.output = output;
	}
}
