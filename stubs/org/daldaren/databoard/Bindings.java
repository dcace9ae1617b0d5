/*
 * Stand-in for the data-type library, written for this package's callers: the bindings of the
 * Java classes that literal values have, and the serializers that read them.
 */
package org.daldaren.databoard;

import java.util.Map;

import org.daldaren.databoard.binding.Binding;
import org.daldaren.databoard.serialization.Serializer;
import org.daldaren.databoard.type.Datatype;

public final class Bindings {

    private static final Map<Class<?>, Datatype> TYPES = Map.of(Boolean.class, Datatype.BOOLEAN, Byte.class, Datatype.BYTE,
            Integer.class, Datatype.INTEGER, Long.class, Datatype.LONG, Float.class, Datatype.FLOAT, Double.class, Datatype.DOUBLE,
            String.class, Datatype.STRING, Datatype.class, Datatype.DATATYPE);

    private Bindings() {
    }

    public static Binding getBindingUnchecked(Class<?> c) {
        Datatype type = TYPES.get(c);
        if (type == null)
            throw new IllegalArgumentException("No binding for " + c);
        return getBinding(type);
    }

    public static Binding getBinding(Datatype type) {
        if (type == null)
            throw new IllegalArgumentException("No binding for a null datatype");
        return new Binding(type);
    }

    public static Serializer getSerializerUnchecked(Binding binding) {
        return new Serializer(binding);
    }

}
