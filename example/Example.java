import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import palio.Current;
import palio.Instance;
import palio.pelements.PObject;

/**
 * Example host: runs each file named on the command line as an object, in order. A .groovy file
 * is a Groovy object (language 101), whose main method is run when it has one; any other file is
 * Palio code (language 1), whose text is printed.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Instance instance = new Instance(true);
		Instance.setCurrent(new Current(instance));
		long id = 0;
		for (String file : args) {
			boolean groovy = file.endsWith(".groovy");
			int dot = file.lastIndexOf('.');
			String code = (dot > file.lastIndexOf('/') ? file.substring(0, dot) : file).replace('/', '.');
			PObject object = new PObject(instance, ++id, null, null, null, code, Files.readString(Path.of(file)), null, code,
					false, groovy ? 101L : 1L);
			if (!groovy) {
				System.out.println(object.execute(new Object[0]));
				continue;
			}
			Method main;
			try {
				main = object.getPalioClass().getMethod("main", String[].class);
			} catch (NoSuchMethodException e) {
				continue;
			}
			main.invoke(null, (Object) new String[0]);
		}
	}
}
