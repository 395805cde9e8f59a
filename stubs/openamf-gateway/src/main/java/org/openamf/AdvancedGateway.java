/* Stand-in for OpenAMF (org.openamf): the gateway that calls the configured plain Java services, converting the AMF arguments to the method's parameter types. Written for MyFlex from its callers; not the original code. */
package org.openamf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.openamf.config.OpenAMFConfig;
import org.openamf.config.ServiceConfig;

import com.carbonfive.flash.ASTranslator;
import com.carbonfive.flash.ASTranslatorFactory;

public abstract class AdvancedGateway extends DefaultGateway {

	private static final long serialVersionUID = 1L;

	/**
	 * Calls the body's method on a new instance of the service class; the first public method
	 * of that name and argument count whose parameters the arguments convert to is taken.
	 */
	protected Object invokeBody(HttpServletRequest req, AMFBody requestBody) {
		String target = requestBody.getTarget();
		ServiceConfig config = OpenAMFConfig.getInstance().getServiceConfig(requestBody.getServiceName());
		if (config == null)
			throw new IllegalArgumentException("Unknown service: " + requestBody.getServiceName());
		Object value = requestBody.getValue();
		Object[] args = value == null ? new Object[0]
				: value instanceof List ? ((List<?>) value).toArray()
				: value instanceof Object[] ? (Object[]) value : new Object[] { value };
		try {
			Class<?> serviceClass = Class.forName(config.getServiceLocation(), true, Thread.currentThread().getContextClassLoader());
			ASTranslator translator = ASTranslatorFactory.getInstance().getASTranslator();
			for (Method method : serviceClass.getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				if (!method.getName().equals(requestBody.getServiceMethodName()) || types.length != args.length
						|| method.getDeclaringClass() == Object.class)
					continue;
				Object[] converted = new Object[args.length];
				try {
					for (int i = 0; i < args.length; i++)
						converted[i] = translator.fromActionScript(args[i], types[i]);
				} catch (IllegalArgumentException e) {
					continue;
				}
				return method.invoke(serviceClass.getConstructor().newInstance(), converted);
			}
		} catch (InvocationTargetException e) {
			throw new RuntimeException(target + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(target + ": " + e, e);
		}
		throw new IllegalArgumentException("No method " + target + " for " + args.length + " such arguments");
	}
}
