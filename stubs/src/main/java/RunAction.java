import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.lang.reflect.Field;

/**
 * Stands in for the automation platform: creates an action, sets its in-parameters, runs it and
 * prints its result and out-parameters.
 *
 * Usage: RunAction com.ca.mysql.MySQLRunCommand "Parameter Name=value" ...
 * Exits 0 when the action succeeded, 1 when it failed, 2 when a name is no in-parameter of the action.
 */
public class RunAction {

	public static void main(String[] args) throws Exception {
		Class<?> type = Class.forName(args[0]);
		Action action = (Action) type.getDeclaredConstructor().newInstance();
		for (int i = 1; i < args.length; i++) {
			String name = args[i].substring(0, Math.max(0, args[i].indexOf('=')));
			Field field = inParameter(type, name);
			if (field == null) {
				System.err.println("No in-parameter named '" + name + "' in " + args[0]);
				System.exit(2);
			}
			type.getMethod("set" + field.getName(), String.class).invoke(action, args[i].substring(name.length() + 1));
		}
		ActionResult result = action.execute();
		boolean succeeded = result != null && result.isSucceeded();
		System.out.println(succeeded ? "Succeeded" : "Failed");
		System.out.println(result == null ? "" : result.getMessage());
		for (Field field : type.getDeclaredFields()) {
			ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor != null && descriptor.out()) {
				System.out.println(descriptor.name() + ": " + type.getMethod("get" + field.getName()).invoke(action));
			}
		}
		System.exit(succeeded ? 0 : 1);
	}

	private static Field inParameter(Class<?> type, String name) {
		for (Field field : type.getDeclaredFields()) {
			ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor != null && descriptor.in() && descriptor.name().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
