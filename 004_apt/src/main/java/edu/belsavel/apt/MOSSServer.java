package edu.belsavel.apt;

import javax.servlet.ServletException;

/**
 * The MOSSServer is used to access the MOSS Server.
 *
 */
public interface MOSSServer extends Server {

    /**
     * Returns the .trh, .wnd and _position.rpt contents, in that order.
     */
    char[][] runMOSS(String iFilename, char[] iFileContents) throws ServletException, MOSSException ;

}
