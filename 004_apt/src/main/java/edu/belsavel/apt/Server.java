/*
 * Contract for servers: they give a text description, which may throw IOException.
 */
package edu.belsavel.apt;

import java.io.IOException;

public interface Server {

    String asString() throws IOException;

}
