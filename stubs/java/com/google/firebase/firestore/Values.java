// Part of the Cloud Firestore stand-in (package-private, no public API): how the stand-in turns
// objects into Firestore values and back. Stored values are null, Boolean, Long (every integer),
// Double, String, List and Map<String, Object>; a model object is stored as the map of its public
// fields, and read back into a new object of any class with public fields and a no-argument
// constructor, numbers converted to the field's type.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    private Values() {
    }

    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Short and Byte are widened to Long here, while the Firestore SDK's mapper rejects
        // numbers other than int, long, float and double.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(encode(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Could not serialize object. Maps with non-string keys are not supported");
                }
                map.put((String) entry.getKey(), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Number || value instanceof Character || value.getClass().isArray()) {
            throw new IllegalArgumentException("Could not serialize object. Serializing " + value.getClass().getName() + " is not supported");
        }
        // Only public fields are read here, and a class with none becomes an empty map; the
        // Firestore SDK also reads getters, honours annotations such as @Exclude, and throws when
        // a class has nothing to serialize. Firestore's own types, such as Date, also end up on
        // this path as maps of their public fields, not stored as their own value types.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                try {
                    fields.put(field.getName(), encode(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return fields;
    }

    /** A document's fields: from a map, or from the public fields of a model object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was "
                    + (data == null ? "null" : "of type: " + data.getClass().getName()));
        }
        return (Map<String, Object>) encoded;
    }

    static Map<String, Object> fieldsAndValues(String field, Object value, Object[] moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            map.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return map;
    }

    /** A deep copy of a stored value, so that no reader can change the store. */
    static Object copy(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    /** Firestore's order of value types: null, booleans, numbers, strings, arrays, maps. */
    static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return value instanceof List ? 4 : 5;
    }

    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        // Double.compare puts NaN above every number, while Firestore orders NaN before all
        // numbers.
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        Iterator<?> x;
        Iterator<?> y;
        if (a instanceof List) {
            x = ((List<?>) a).iterator();
            y = ((List<?>) b).iterator();
        } else { // maps compare by their sorted entries: key, then value
            x = new TreeMap<>((Map<?, ?>) a).entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).iterator();
            y = new TreeMap<>((Map<?, ?>) b).entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).iterator();
        }
        while (x.hasNext() && y.hasNext()) {
            c = compare(x.next(), y.next());
            if (c != 0) {
                return c;
            }
        }
        return Boolean.compare(x.hasNext(), y.hasNext());
    }

    /** A stored value read into the given type; where names the field for error messages. */
    static Object decode(Object value, Type type, String where) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null || raw == Object.class) {
            return copy(value);
        }
        if (raw == String.class && value instanceof String
                || (raw == boolean.class || raw == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                // intValue() silently cuts a long that is outside the int range, whereas the
                // Firestore SDK throws rather than narrowing such a value.
                return number.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return number.longValue();
            }
            if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            }
        }
        if (raw.isEnum() && value instanceof String) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        if (raw.isAssignableFrom(ArrayList.class) && value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(decode(item, args[0], where));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (raw.isAssignableFrom(LinkedHashMap.class)) {
                Map<String, Object> result = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    result.put((String) entry.getKey(), decode(entry.getValue(), args[1], where + "." + entry.getKey()));
                }
                return result;
            }
            if (!raw.isPrimitive() && !raw.isInterface() && !raw.getName().startsWith("java.")) {
                return decodeObject(map, raw, where);
            }
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + raw.getSimpleName() + " (found in field '" + where + "')");
    }

    private static Object decodeObject(Map<?, ?> map, Class<?> type, String where) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            // Only public fields are filled here, while the Firestore SDK also calls setters and
            // respects @PropertyName.
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && map.containsKey(field.getName())) {
                    Object fieldValue = map.get(field.getName());
                    if (fieldValue != null || !field.getType().isPrimitive()) {
                        field.set(object, decode(fieldValue, field.getGenericType(), field.getName()));
                    }
                }
            }
            return object;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName() + " (found in field '" + where + "')", e);
        }
    }
}
