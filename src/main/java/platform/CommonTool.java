package platform;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class CommonTool {

	/**
	 * Names of the methods the class itself declares (not the inherited ones).
	 */
	public static Set<String> getNamesOfMethodImplementedBy(Class<?> clazz) {
		Set<String> names = new HashSet<String>();
		for (Method m : clazz.getDeclaredMethods()) {
			names.add(m.getName());
		}
		return names;
	}
}
