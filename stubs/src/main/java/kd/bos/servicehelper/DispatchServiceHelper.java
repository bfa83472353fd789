/* Stand-in of the host platform's DispatchServiceHelper, not the real one: calls a service object
 * that the host registered, by reflection. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloud, String app, String service, Object implementation) {
        SERVICES.put(cloud + "." + app + "." + service, implementation);
    }

    /** A KDException of the service reaches the caller as it is; any other failure is wrapped in one. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object implementation = SERVICES.get(cloud + "." + app + "." + service);
        if (implementation == null)
            throw new KDException("服务不存在：" + cloud + "." + app + "." + service);
        try {
            for (Method candidate : implementation.getClass().getMethods())
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
                    return candidate.invoke(implementation, args);
            throw new NoSuchMethodException(service + "." + method);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof KDException)
                throw (KDException) e.getCause();
            throw new KDException(e.getCause().getMessage());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new KDException(e.getMessage());
        }
    }
}
