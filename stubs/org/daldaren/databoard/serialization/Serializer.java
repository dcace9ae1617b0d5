/*
 * Stand-in for the data-type library, written for this package's callers: reads values of one
 * binding's type off a stream.
 */
package org.daldaren.databoard.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.daldaren.databoard.binding.Binding;

public final class Serializer {

    private final Binding binding;

    public Serializer(Binding binding) {
        this.binding = binding;
    }

    /**
     * Reads exactly one value from the stream; an EOFException when the stream ends first.
     */
    public void skip(InputStream in) throws IOException {
        binding.read(new DataInputStream(in));
    }

}
