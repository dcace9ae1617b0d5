/*
 * Stand-in for the data-type library, written for this package's callers: the type of a value.
 */
package org.daldaren.databoard.type;

public enum Datatype {

    BOOLEAN, BYTE, INTEGER, LONG, FLOAT, DOUBLE, STRING,

    /** The type of datatypes themselves. */
    DATATYPE;

    public String toSingleLineString() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }

}
