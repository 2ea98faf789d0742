/*
 * Builds dynamic proxies whose calls are forwarded by reflection to a delegate. ForwardingHandler
 * looks up the called method's declaring interface by name in the delegate's class loader, finds
 * the method with the same name and parameter types there, and invokes it on the delegate.
 * createProxy returns null when no handler is given.
 */
package app.proxy;

import app.bridge.ProxyTarget;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ProxyFactory {

    public static final class ForwardingHandler implements InvocationHandler {
        public final Object delegate;

        public ForwardingHandler(ProxyTarget delegate) {
            this.delegate = delegate;
        }

        @Override
        public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Class<?> targetClass = delegate.getClass();
            ClassLoader classLoader = targetClass.getClassLoader();
            try {
                // Resolve the same interface in the delegate's class loader and call through it
                Class<?> declaringClass = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
                Class<?>[] parameterTypes = method.getParameterTypes();
                Method targetMethod = declaringClass.getDeclaredMethod(method.getName(), parameterTypes);
                return targetMethod.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the proxy's caller see the delegate's own exception rather than
                // InvocationTargetException.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    public static <T> T createProxy(Class<T> className, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        Class<?>[] interfaces = {className};
        // The proxy is defined in this class's loader, so className must be visible there.
        Object proxy = Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), interfaces, invocationHandler);
        return className.cast(proxy);
    }
}
