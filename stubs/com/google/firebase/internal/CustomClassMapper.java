// Stand-in for the POJO mapper inside the Firebase Realtime Database and Cloud Firestore SDKs.
// Writing: public getters (getX/isX -> "x", leading capitals lower-cased) and public fields,
// skipping members annotated @Exclude. Reading: no-arg constructor, then a one-argument setter
// or a field of the property's name.
package com.google.firebase.internal;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CustomClassMapper {
    private CustomClassMapper() {
    }

    /** Plain value of o: null, String, Boolean, Long, Double, Map<String,Object> or List<Object>. */
    public static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        // Every other Number, Short, Byte and BigDecimal included, becomes a Long here; Firebase's
        // mapper accepts only int, long, float and double and throws for other Number types.
        if (o instanceof Number) return ((Number) o).longValue();
        // A Character becomes a one-letter String here; Firebase's mapper rejects Characters.
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        // A Date is stored as epoch milliseconds; Firestore stores a Date as a Timestamp.
        if (o instanceof Date) return ((Date) o).getTime();
        if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Map keys must be Strings");
                out.put((String) e.getKey(), serialize(e.getValue()));
            }
            return out;
        }
        // Any Collection, a Set included, becomes a list here; Firebase's mapper accepts only
        // Lists.
        if (o instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object item : (Collection<?>) o) out.add(serialize(item));
            return out;
        }
        // Arrays become lists here; Firebase's mapper refuses to serialize arrays and asks for
        // Lists.
        if (o.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(o);
            for (int i = 0; i < n; i++) out.add(serialize(java.lang.reflect.Array.get(o, i)));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Method m : o.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class
                    || excluded(m)) continue;
            String name = propertyName(m.getName(), m.getReturnType());
            if (name == null) continue;
            try {
                out.put(name, serialize(m.invoke(o)));
            } catch (Exception e) {
                throw new RuntimeException("Could not serialize " + m, e);
            }
        }
        for (Field f : o.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || excluded(f) || out.containsKey(f.getName())) continue;
            try {
                out.put(f.getName(), serialize(f.get(o)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return out;
    }

    /** Converts a plain value (as stored) to the given type. */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object data, Class<T> cls) {
        return (T) convert(data, (Type) cls);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convert(Object data, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> raw = rawClass(type);
        if (data == null) {
            if (raw.isPrimitive()) throw new RuntimeException("Can't convert null to primitive " + raw);
            return null;
        }
        if (raw == Object.class) return data;
        if (raw == String.class) {
            if (data instanceof String) return data;
            throw mismatch(data, raw);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (data instanceof Boolean) return data;
            throw mismatch(data, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(data instanceof Number)) throw mismatch(data, raw);
            Number n = (Number) data;
            // A value outside the int range wraps here; Firebase's mapper throws when a number
            // does not fit in an int.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            // Short and byte targets are filled here; Firebase's mapper refuses to deserialize to
            // short or byte.
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            if (raw == Number.class) return n;
            throw mismatch(data, raw);
        }
        if (raw.isEnum()) {
            if (data instanceof String) return Enum.valueOf((Class<Enum>) raw, (String) data);
            throw mismatch(data, raw);
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(data instanceof Map)) throw mismatch(data, raw);
            Type valueType = typeArg(type, 1);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet())
                out.put(e.getKey(), convert(e.getValue(), valueType));
            return out;
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            Type itemType = typeArg(type, 0);
            List<Object> out = new ArrayList<>();
            if (data instanceof List) {
                for (Object item : (List<?>) data) out.add(convert(item, itemType));
            } else if (data instanceof Map) {
                for (Object item : ((Map<?, ?>) data).values()) out.add(convert(item, itemType));
            } else {
                throw mismatch(data, raw);
            }
            return out;
        }
        if (!(data instanceof Map)) throw mismatch(data, raw);
        return toBean((Map<String, Object>) data, raw);
    }

    private static Object toBean(Map<String, Object> data, Class<?> cls) {
        Object bean;
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Class " + cls.getName() + " does not define a no-argument constructor", e);
        }
        Map<String, Method> setters = new LinkedHashMap<>();
        for (Method m : cls.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1
                    && m.getName().startsWith("set") && m.getName().length() > 3 && !excluded(m)) {
                setters.put(lowerLeadingCaps(m.getName().substring(3)), m);
            }
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            try {
                Method setter = setters.get(e.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field f = field(cls, e.getKey());
                // Keys with no setter or field are skipped silently; Firebase's mapper logs a
                // warning for them.
                if (f != null) {
                    f.setAccessible(true);
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
                }
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException("Could not set property " + e.getKey() + " of " + cls.getName(), ex);
            }
        }
        return bean;
    }

    /**
     * Non-public fields are found and set here too; Firebase's mapper reads and writes only public
     * fields.
     */
    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getName().equals(name) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !excluded(f))
                    return f;
            }
        }
        return null;
    }

    private static String propertyName(String method, Class<?> returnType) {
        if (method.startsWith("get") && method.length() > 3) return lowerLeadingCaps(method.substring(3));
        if (method.startsWith("is") && method.length() > 2 && (returnType == boolean.class || returnType == Boolean.class))
            return lowerLeadingCaps(method.substring(2));
        return null;
    }

    private static String lowerLeadingCaps(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static boolean excluded(AnnotatedElement element) {
        for (Annotation a : element.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("Exclude")) return true;
        }
        return false;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Type typeArg(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) return args[index];
        }
        return Object.class;
    }

    private static RuntimeException mismatch(Object data, Class<?> target) {
        return new RuntimeException("Failed to convert value of type " + data.getClass().getName() + " to " + target.getName());
    }
}
