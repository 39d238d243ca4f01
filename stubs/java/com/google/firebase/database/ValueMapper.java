// Part of the replacement of Firebase's Realtime Database for this build: turns what the code
// writes (maps, lists, numbers, strings, booleans, enums and plain objects read through their
// public getters and fields) into tree nodes, resolves ServerValue.TIMESTAMP, and maps tree values
// back to plain Java values or to a class through its setters and public fields, with Firebase's
// conversion rules.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writing and reading both recurse through this class. toNode walks a written value down to
 * leaves, and any other object goes through its Bean. The map that Bean.read returns is passed
 * back into toNode. convert walks a tree value against a target Type. For a class it does not
 * handle itself, Bean.create builds an instance and converts each property again against its
 * setter or field type. Each class's Bean is built once and then reused from BEANS.
 */
final class ValueMapper {
    private static final String TAG = "ValueMapper";
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private ValueMapper() {
    }

    // ---- Java -> tree ----

    /**
     * A tree node: null, Boolean, Long, Double, String or a TreeMap in key order without empty
     * children. serverTime replaces ServerValue.TIMESTAMP.
     */
    @SuppressWarnings("unchecked")
    static Object toNode(Object value, long serverTime) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid value: Value cannot be NaN, Inf or -Inf.");
            }
            return d;
        }
        if (value instanceof Number) {
            throw new DatabaseException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            if (map.size() == 1 && map.containsKey(".sv")) {
                if ("timestamp".equals(map.get(".sv"))) {
                    return serverTime;
                }
                throw new DatabaseException("Invalid server value: " + map.get(".sv"));
            }
            TreeMap<String, Object> node = new TreeMap<>(NodeOrder.KEYS);
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                NodeOrder.validateKey(key);
                Object child = toNode(entry.getValue(), serverTime);
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            if (!(value instanceof List)) {
                throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
            }
            TreeMap<String, Object> node = new TreeMap<>(NodeOrder.KEYS);
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i), serverTime);
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        return toNode(bean(value.getClass()).read(value), serverTime);
    }

    // ---- tree -> Java ----

    /**
     * The plain Java value of a node: HashMap for objects, ArrayList for objects whose keys are
     * array indexes (the largest below twice the count), else the leaf itself.
     */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int maxKey = -1;
        boolean allIntegerKeys = true;
        for (String key : map.keySet()) {
            Integer intKey = NodeOrder.intKey(key);
            if (intKey == null || intKey < 0 || !key.equals(String.valueOf(intKey))) {
                allIntegerKeys = false;
                break;
            }
            maxKey = Math.max(maxKey, intKey);
        }
        if (allIntegerKeys && maxKey < 2 * map.size()) {
            List<Object> list = new ArrayList<>(maxKey + 1);
            for (int i = 0; i <= maxKey; i++) {
                list.add(toJava(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), toJava(entry.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) convert(value, (Type) type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            if (List.class.isAssignableFrom(raw)) {
                if (!(value instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
                }
                List<Object> result = new ArrayList<>();
                for (Object item : (List<Object>) value) {
                    result.add(convert(item, parameterized.getActualTypeArguments()[0]));
                }
                return result;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (parameterized.getActualTypeArguments()[0] != String.class) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type "
                            + parameterized.getActualTypeArguments()[0]);
                }
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
                    result.put(entry.getKey(), convert(entry.getValue(), parameterized.getActualTypeArguments()[1]));
                }
                return result;
            }
            throw new DatabaseException("Generic types other than List and Map are not supported: " + type);
        }
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Generic Arrays are not supported, please use Lists instead");
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> clazz = (Class<?>) type;
        if (clazz == Object.class) {
            return value;
        }
        if (clazz == String.class) {
            if (!(value instanceof String)) {
                throw failed(value, "String");
            }
            return value;
        }
        if (clazz == Boolean.class || clazz == boolean.class) {
            if (!(value instanceof Boolean)) {
                throw failed(value, "boolean");
            }
            return value;
        }
        if (clazz == Integer.class || clazz == int.class) {
            double d = number(value, "int").doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + d
                        + ". Did you mean to use a long or double instead of an int?");
            }
            return ((Number) value).intValue();
        }
        if (clazz == Long.class || clazz == long.class) {
            Number n = number(value, "long");
            if (n instanceof Double && (n.doubleValue() < Long.MIN_VALUE || n.doubleValue() > Long.MAX_VALUE)) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + n
                        + ". Did you mean to use a double instead of a long?");
            }
            return n.longValue();
        }
        if (clazz == Double.class || clazz == double.class) {
            return number(value, "double").doubleValue();
        }
        if (clazz == Float.class || clazz == float.class) {
            return number(value, "float").floatValue();
        }
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz) || clazz == Character.class) {
            throw new DatabaseException("Deserializing values to " + clazz.getSimpleName() + " is not supported");
        }
        if (clazz.isEnum()) {
            if (!(value instanceof String)) {
                throw failed(value, clazz.getName());
            }
            try {
                return Enum.valueOf((Class<? extends Enum>) clazz, (String) value);
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Could not find enum value of " + clazz.getName() + " for value \"" + value + "\"");
            }
        }
        if (clazz.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
            throw new DatabaseException("Class " + clazz.getName()
                    + " has generic type parameters, please use GenericTypeIndicator instead");
        }
        return bean(clazz).create(asMap(value));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    map.put(String.valueOf(i), list.get(i));
                }
            }
            return map;
        }
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to a Map or an object");
    }

    private static Number number(Object value, String typeName) {
        if (!(value instanceof Number)) {
            throw failed(value, typeName);
        }
        return (Number) value;
    }

    private static DatabaseException failed(Object value, String typeName) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + typeName);
    }

    private static Bean bean(Class<?> clazz) {
        Bean bean = BEANS.get(clazz);
        if (bean == null) {
            bean = new Bean(clazz);
            BEANS.put(clazz, bean);
        }
        return bean;
    }

    /**
     * The properties of a class: public getters (getX, isX) and public fields to read; public
     * setters (setX) and public fields to write. Names lose the prefix and their leading capitals
     * turn lower case.
     */
    private static final class Bean {
        private final Class<?> clazz;
        private final Map<String, Method> getters = new LinkedHashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new LinkedHashMap<>();

        Bean(Class<?> clazz) {
            this.clazz = clazz;
            for (Method method : clazz.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                if (method.getParameterCount() == 0 && method.getReturnType() != void.class
                        && ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2))) {
                    getters.put(propertyName(name, name.startsWith("get") ? 3 : 2), method);
                } else if (method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
                    String property = propertyName(name, 3);
                    if (setters.containsKey(property)) {
                        throw new DatabaseException("Found conflicting setters with name: " + name + " on class " + clazz.getName());
                    }
                    setters.put(property, method);
                }
            }
            for (Field field : clazz.getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    fields.put(field.getName(), field);
                }
            }
        }

        private static String propertyName(String methodName, int prefixLength) {
            char[] chars = methodName.substring(prefixLength).toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }

        Map<String, Object> read(Object object) {
            Map<String, Object> properties = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, Field> entry : fields.entrySet()) {
                    properties.put(entry.getKey(), entry.getValue().get(object));
                }
                for (Map.Entry<String, Method> entry : getters.entrySet()) {
                    properties.put(entry.getKey(), entry.getValue().invoke(object));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to read the properties of " + clazz.getName(), e);
            }
            return properties;
        }

        Object create(Map<String, Object> values) {
            Object object;
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                object = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + clazz.getName() + " does not define a no-argument constructor. "
                        + "If you are using ProGuard, make sure these constructors are not stripped.");
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not create an instance of " + clazz.getName(), e);
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                try {
                    Method setter = setters.get(entry.getKey());
                    Field field = fields.get(entry.getKey());
                    if (setter != null) {
                        setter.invoke(object, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (field != null && !Modifier.isFinal(field.getModifiers())) {
                        field.set(object, convert(entry.getValue(), field.getGenericType()));
                    } else {
                        Log.w(TAG, "No setter/field for " + entry.getKey() + " found on class " + clazz.getName());
                    }
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Failed to set " + entry.getKey() + " on " + clazz.getName(), e);
                }
            }
            return object;
        }
    }
}
