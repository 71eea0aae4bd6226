/*
 * Builds and caches, for each Java type, a reader that turns JSON from a JsonParser into that
 * type. A cached entry takes one of three forms: a call to a no-argument JsonParser method for
 * scalars, a collection filled element by element from an array, or an object filled from an
 * object's keys through one entry per field. Entries are built on first use and shared across
 * threads through the static map.
 */
package org.lorratra.io;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionParser {
    private static Map<Type, ReflectionParser> MAP = new ConcurrentHashMap<>();

    /**
     * Once built, one of parserMethod, listElementParser or objectElementParser is set, and
     * parse() picks the form by checking them in that order.
     */
    private Method parserMethod;

    private ReflectionParser listElementParser;
    private Constructor<? extends Collection> listConstructor;

    private Map<String, ReflectionParser> objectElementParser;
    private Map<String, Field> objectFields;
    private Constructor<?> objectConstructor;

    public static <T> T parse(Class<T> cls, JsonParser p) throws Exception {
        return (T) getReflectionParser(cls).parse(p);
    }

    /**
     * synchronized is reentrant, so the recursive calls that registerParserFor makes on the same
     * thread go through.
     */
    private static synchronized ReflectionParser getReflectionParser(Type ty) throws Exception {
        // Lookup and registration hold the class lock, so no other thread gets a parser that is
        // still being built. A parser whose registration failed is not kept.
        var rp = MAP.get(ty);
        if (rp == null) {
            try {
                rp = registerParserFor(ty);
            } catch (Exception e) {
                MAP.remove(ty);
                throw e;
            }
        }
        return rp;
    }

    public Object parse(JsonParser p) throws Exception {
        if (parserMethod != null) {
            // The method takes no arguments and is invoked on p; a primitive result comes back
            // boxed.
            return parserMethod.invoke(p);
        } else if (listElementParser != null) {
            var l = listConstructor.newInstance();
            p.bracket('[');
            while (!p.tryBracket(']')) {
                l.add(listElementParser.parse(p));
            }
            return l;
        } else if (objectElementParser != null) {
            // Fields absent from the JSON keep whatever the constructor set.
            var o = objectConstructor.newInstance();
            p.bracket('{');
            while (!p.tryBracket('}')) {
                var fieldName = p.string();
                var subParser = objectElementParser.get(fieldName);
                if (subParser == null) {
                    // unknown keys are skipped
                    p.skipObj();
                    continue;
                }
                var v = subParser.parse(p);
                var f = objectFields.get(fieldName);
                // A null leaves a primitive field at its default.
                if (v != null || !f.getType().isPrimitive())
                    f.set(o, v);
            }
            return o;
        } else {
            throw new RuntimeException("Reflection based parser ill formed");
        }
    }

    private static ReflectionParser registerParserFor(Type ty) throws Exception {
        var rp = new ReflectionParser();
        // The entry is stored before it is filled in, so a type that refers to itself, directly or
        // through its fields, gets this same entry instead of recursing without end.
        MAP.put(ty, rp);
        // Primitive and boxed forms share one reader. Long and Integer use the nullable readers,
        // so JSON null is accepted there, and for long or int fields that null leaves the default.
        if (ty == Long.class || ty == long.class) {
            rp.parserMethod = JsonParser.class.getMethod("longOrNull");
            return rp;
        } else if (ty == int.class || ty == Integer.class) {
            rp.parserMethod = JsonParser.class.getMethod("intOrNull");
            return rp;
        } else if (ty == Double.class || ty == double.class) {
            rp.parserMethod = JsonParser.class.getMethod("doubleValue");
            return rp;
        } else if (ty == String.class) {
            rp.parserMethod = JsonParser.class.getMethod("string");
            return rp;
        } else if (ty == boolean.class || ty == Boolean.class) {
            rp.parserMethod = JsonParser.class.getMethod("bool");
            return rp;
        } else if (ty == Date.class) {
            rp.parserMethod = JsonParser.class.getMethod("date");
            return rp;
        } else if (ty instanceof ParameterizedType parameterized) {
            // Collection
            var base = (Class<?>) parameterized.getRawType();
            if (Collection.class.isAssignableFrom(base)) {
                // The first type argument is the element type. List and Set map to ArrayList and
                // HashSet; any other collection type needs a public no-argument constructor of its
                // own.
                var elementType = parameterized.getActualTypeArguments()[0];
                @SuppressWarnings("unchecked") var collCls = (Class<? extends Collection>) base;
                if (base == List.class) {
                    rp.listConstructor = ArrayList.class.getConstructor();
                } else if (base == Set.class) {
                    rp.listConstructor = HashSet.class.getConstructor();
                } else {
                    rp.listConstructor = collCls.getConstructor();
                }
                rp.listElementParser = getReflectionParser(elementType);
                return rp;
            }
            // A parameterized type that is not a collection is handled through its raw class.
            ty = base;
        }
        var cls = (Class<?>) ty;
        // Only a public no-argument constructor and public instance fields (inherited ones
        // included) are used.
        rp.objectConstructor = cls.getConstructor();
        rp.objectFields = new HashMap<>();
        rp.objectElementParser = new HashMap<>();
        for (var f : cls.getFields()) {
            // Static fields, such as constants, are not properties.
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            var fieldName = f.getName();
            var fieldType = f.getGenericType();
            rp.objectFields.put(fieldName, f);
            rp.objectElementParser.put(fieldName, getReflectionParser(fieldType));
        }
        return rp;
    }
}
