/*
 * Stand-in support for the Firebase Realtime Database stand-in (not a library class): turns Java
 * values into tree values and back. Tree values are String, Boolean, Long, Double, or a
 * SortedMap of child key to tree value (never empty); null means no data.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

final class Values {

    /**
     * Child keys order as in Firebase: keys that are 32-bit integers first, by number, then the
     * others as strings.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a);
            Integer ib = asIndex(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            } else if (ia != null) {
                return -1;
            } else if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private Values() {
    }

    static SortedMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    // --- Java value -> tree value ---

    static Object toTree(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole numbers are stored as Long, as the server's JSON numbers read back.
            if (d == Math.rint(d) && Math.abs(d) < 9007199254740992d) {
                return (long) d;
            }
            return d;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Map) {
            SortedMap<String, Object> node = newNode();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(node, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
            return node.isEmpty() ? null : node;
        } else if (value instanceof Collection) {
            SortedMap<String, Object> node = newNode();
            int i = 0;
            for (Object item : (Collection<?>) value) {
                put(node, Integer.toString(i++), toTree(item));
            }
            return node.isEmpty() ? null : node;
        } else if (value instanceof JSONObject) {
            SortedMap<String, Object> node = newNode();
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(node, key, toTree(json.opt(key)));
            }
            return node.isEmpty() ? null : node;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return beanToTree(value);
    }

    /**
     * A plain object becomes a node of its properties: public getters (getX, or isX for
     * booleans) of its class and superclasses, and public fields. A getter's name loses its
     * prefix and the upper-case letters it then starts with are lowered: getPlaceId is "placeId".
     */
    private static Object beanToTree(Object bean) {
        SortedMap<String, Object> node = newNode();
        try {
            for (Method method : bean.getClass().getMethods()) {
                String name = getterProperty(method);
                if (name != null) {
                    method.setAccessible(true);
                    put(node, name, toTree(method.invoke(bean)));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    put(node, field.getName(), toTree(field.get(bean)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to serialize " + bean.getClass().getName(), e);
        }
        return node.isEmpty() ? null : node;
    }

    private static String getterProperty(Method method) {
        // Getters come from the class and its superclasses, not from interfaces (so Parcelable's
        // getStability is no property).
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class
                || method.getDeclaringClass().isInterface()) {
            return null;
        }
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            return propertyName(name.substring(3));
        } else if (name.startsWith("is") && name.length() > 2
                && (type == boolean.class || type == Boolean.class)) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    private static String setterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 1
                || !name.startsWith("set") || name.length() <= 3) {
            return null;
        }
        return propertyName(name.substring(3));
    }

    private static String propertyName(String stripped) {
        char[] chars = stripped.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static void put(SortedMap<String, Object> node, String key, Object treeValue) {
        if (treeValue != null) {
            node.put(key, treeValue);
        }
    }

    // --- tree paths ---

    static Object get(Object tree, List<String> path) {
        Object node = tree;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Returns the tree with the value set at path below it (null removes, and nodes left empty go
     * too). Nodes on the path are copied, so values handed out before stay as they were.
     */
    @SuppressWarnings("unchecked")
    static Object set(Object tree, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        SortedMap<String, Object> node = newNode();
        if (tree instanceof Map) {
            node.putAll((Map<String, Object>) tree);
        }
        String key = path.get(depth);
        Object child = set(node.get(key), path, depth + 1, value);
        if (child == null) {
            node.remove(key);
        } else {
            node.put(key, child);
        }
        return node.isEmpty() ? null : node;
    }

    // --- tree value -> Java value ---

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object tree, Class<T> type) {
        return (T) convert(tree, type);
    }

    private static Object convert(Object tree, Class<?> raw) {
        if (tree == null) {
            return null;
        }
        if (raw == String.class) {
            if (tree instanceof String) {
                return tree;
            }
        } else if (raw == Boolean.class || raw == boolean.class) {
            if (tree instanceof Boolean) {
                return tree;
            }
        } else if (tree instanceof Number && (raw.isPrimitive() || Number.class.isAssignableFrom(raw))) {
            Number number = (Number) tree;
            if (raw == Long.class || raw == long.class) {
                return number.longValue();
            } else if (raw == Integer.class || raw == int.class) {
                return number.intValue();
            } else if (raw == Double.class || raw == double.class) {
                return number.doubleValue();
            } else if (raw == Float.class || raw == float.class) {
                return number.floatValue();
            }
        } else if (tree instanceof Map && !raw.isPrimitive() && !Number.class.isAssignableFrom(raw)) {
            return toBean((Map<?, ?>) tree, raw);
        }
        throw new DatabaseException("Failed to convert value of type " + tree.getClass().getName()
                + " to " + raw.getName());
    }

    /**
     * A node becomes an object made by its no-argument constructor, each child set through the
     * setter or public field of its name; children with neither are skipped.
     */
    private static Object toBean(Map<?, ?> node, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method method : type.getMethods()) {
                String name = setterProperty(method);
                if (name != null) {
                    setters.put(name, method);
                }
            }
            for (Map.Entry<?, ?> entry : node.entrySet()) {
                String key = (String) entry.getKey();
                Method setter = setters.get(key);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                try {
                    Field field = type.getField(key);
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(bean, convert(entry.getValue(), field.getType()));
                    }
                } catch (NoSuchFieldException e) {
                    // No setter or field for this child: it is skipped.
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to convert a value to " + type.getName(), e);
        }
    }

    private static Integer asIndex(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && key.charAt(0) == '0')
                || (key.startsWith("-") && (key.length() == 1 || key.charAt(1) == '0'))) {
            return null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
