// Stand-in for the Facebook SDK's Graph objects: a typed view over a map of properties, where
// getFooBar() reads "foo_bar" and setFooBar(v) writes it.
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public interface GraphObject {

    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    Map<String, Object> asMap();

    final class Factory {

        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            return create(new HashMap<String, Object>(), graphObjectClass);
        }

        public static <T extends GraphObject> T create(final Map<String, Object> map, Class<T> graphObjectClass) {
            InvocationHandler handler = new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(map, args);
                    } else if (name.equals("asMap")) {
                        return map;
                    } else if (name.equals("getProperty")) {
                        return map.get(args[0]);
                    } else if (name.equals("setProperty")) {
                        map.put((String) args[0], args[1]);
                        return null;
                    } else if (name.startsWith("get") && args == null) {
                        // Values come back exactly as stored: nested maps or lists are not turned
                        // into GraphObjects, and @PropertyName annotations are not read, unlike
                        // the SDK.
                        return map.get(propertyName(name));
                    } else if (name.startsWith("set") && args != null && args.length == 1) {
                        map.put(propertyName(name), args[0]);
                        return null;
                    }
                    throw new UnsupportedOperationException(name);
                }
            };
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] {graphObjectClass}, handler));
        }

        static String propertyName(String accessor) {
            return accessor.substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        }
    }
}
