/*
 * Serves the calls that AptClient sends. service reads one serialized APTRequest from the HTTP
 * body through a class filter, hands it to localService and writes back the serialized
 * APTResponse. localService finds the public method of this servlet's class with the requested
 * name and types, and runs it only if an interface extending Server declares it. It runs on this
 * servlet or, when the request carries properties, on the servlet registered under the same name
 * for those properties. Failed calls come back as error text, while failures reading or writing
 * the stream end in status 500.
 */
package edu.belsavel.apt;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AptServlet  extends HttpServlet {

    protected static final Logger logger = Logger.getLogger( AptServlet.class.getName() );

    /** The classes a request is made of: its own, the arguments' and the client's properties. */
    private static final ObjectInputFilter REQUEST_CLASSES = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;edu.belsavel.**;!*");

    protected AptServlet() {
        logger.log( Level.INFO, "Registered server: {0}", this.getClass().getSimpleName());
    }

    @Override
    protected void service( HttpServletRequest iRequest, HttpServletResponse iResponse) {
        try {
            ObjectInputStream objIn = new ObjectInputStream(iRequest.getInputStream());
            // The filter must be set before the first readObject, or the stream refuses it.
            objIn.setObjectInputFilter(REQUEST_CLASSES);
            AptClient.APTRequest lRequest = (AptClient.APTRequest)objIn.readObject();
            AptClient.APTResponse lResponse = localService(lRequest);
            ObjectOutputStream lOut = new ObjectOutputStream(iResponse.getOutputStream());
            lOut.writeObject(lResponse);
            lOut.flush();
        } catch (Exception ex) {
            logger.log( Level.SEVERE, "Error receiving object from AptClient", ex );
            // Nothing is written on failure, so the client gets no response object and takes its
            // generic communication-error path.
            iResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    protected AptClient.APTResponse localService( AptClient.APTRequest iRequest ) {
        AptClient.APTResponse lResponse = new AptClient.APTResponse();
        try {
            // getMethod searches public methods, inherited ones included, and throws
            // NoSuchMethodException when none match, which the catch turns into the generic
            // failure text; the "does not exist" text is for methods that exist but belong to no
            // service interface.
            Method methodToFind = this.getClass().getMethod(iRequest.getMethod(), iRequest.getArgTypes());
            if (methodToFind == null || !isServiceMethod(methodToFind)) {
                lResponse.setError(String.format("Method %s does not exist.", iRequest.getMethod()));
            } else if (iRequest.getProperties() == null) {
                lResponse.setResponse( methodToFind.invoke(this, iRequest.getArgs()));
            } else {
                lResponse.setResponse( methodToFind.invoke(getInstance(iRequest.getProperties()), iRequest.getArgs()));
            }
        } catch (Exception ex) {
            logger.log( Level.SEVERE, "Error invoking local AptServer method", ex);
            // Only the method name goes back to the client; the cause is in this server's log.
            lResponse.setError(String.format("Invoking method '%s' failed with an exception. Check the server logs for details.", iRequest.getMethod()));
        }
        return lResponse;
    }

    /** Whether a method is declared by one of the service interfaces, the only methods a request calls. */
    private boolean isServiceMethod( Method iMethod ) {
        // Walks this class and each superclass, checking the interfaces each declares directly. An
        // interface counts when it is Server or extends it, and its getMethod also sees its
        // superinterfaces' methods, so a match needs the same name and parameter types.
        for (Class<?> lClass = getClass(); lClass != null; lClass = lClass.getSuperclass()) {
            for (Class<?> lInterface : lClass.getInterfaces()) {
                if (Server.class.isAssignableFrom(lInterface)) {
                    try {
                        lInterface.getMethod(iMethod.getName(), iMethod.getParameterTypes());
                        return true;
                    } catch (NoSuchMethodException ex) {
                        // Not one of this interface's methods
                    }
                }
            }
        }
        return false;
    }

    private AptServlet getInstance( Properties iProperties ) {
        // Looks the servlet up under this servlet's configured name in the registry built for the
        // request's properties.
        return APTServers.getAPTServer().getServerRegistry(iProperties).get( this.getServletName() );
    }
}
