package palio.compiler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import palio.PalioException;

/**
 * A method call that compiled code makes when it runs.
 */
public class MethodCaller {

	private final Object target;
	private final Method method;
	private final Object[] args;

	public MethodCaller(Object target, Method method, Object[] args) {
		this.target = target;
		this.method = method;
		this.args = args;
	}

	public Object call() throws PalioException {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// A PalioException thrown by the called code passes through as it is.
			if (e.getCause() instanceof PalioException) {
				throw (PalioException) e.getCause();
			}
			throw new PalioException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new PalioException(e);
		}
	}
}
