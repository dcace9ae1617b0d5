/*
 * Stand-in for the data-type library, written for this package's callers: writes a Java value of
 * one datatype to bytes and reads it back. Numbers have their fixed sizes; a String, and a
 * Datatype by its name, are written with a length before them.
 */
package org.daldaren.databoard.binding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.daldaren.databoard.type.Datatype;

public final class Binding {

    private final Datatype type;

    public Binding(Datatype type) {
        this.type = type;
    }

    public Datatype type() {
        return type;
    }

    public byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    public Object deserialize(byte[] bytes) throws IOException {
        return read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Reads exactly one value of the type; an unknown datatype name is an IllegalArgumentException.
     */
    public Object read(DataInput in) throws IOException {
        switch (type) {
        case BOOLEAN: return in.readBoolean();
        case BYTE: return in.readByte();
        case INTEGER: return in.readInt();
        case LONG: return in.readLong();
        case FLOAT: return in.readFloat();
        case DOUBLE: return in.readDouble();
        case STRING: return in.readUTF();
        default: return Datatype.valueOf(in.readUTF());
        }
    }

    private void write(DataOutput out, Object value) throws IOException {
        switch (type) {
        case BOOLEAN: out.writeBoolean((Boolean) value); break;
        case BYTE: out.writeByte((Byte) value); break;
        case INTEGER: out.writeInt((Integer) value); break;
        case LONG: out.writeLong((Long) value); break;
        case FLOAT: out.writeFloat((Float) value); break;
        case DOUBLE: out.writeDouble((Double) value); break;
        case STRING: out.writeUTF((String) value); break;
        default: out.writeUTF(((Datatype) value).name());
        }
    }

}
