package edu.belsavel.apt;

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

    protected AptServlet() {
        logger.log( Level.INFO, "Registered server: {0}", this.getClass().getSimpleName());
    }

    @Override
    protected void service( HttpServletRequest iRequest, HttpServletResponse iResponse) {
        try {
            ObjectInputStream objIn = new ObjectInputStream(iRequest.getInputStream());
            AptClient.APTRequest lRequest = (AptClient.APTRequest)objIn.readObject();
            AptClient.APTResponse lResponse = localService(lRequest);
            ObjectOutputStream lOut = new ObjectOutputStream(iResponse.getOutputStream());
            lOut.writeObject(lResponse);
            lOut.flush();
        } catch (Exception ex) {
            logger.log( Level.SEVERE, "Error receiving object from AptClient", ex );
        }
    }

    protected AptClient.APTResponse localService( AptClient.APTRequest iRequest ) {
        AptClient.APTResponse lResponse = new AptClient.APTResponse();
        try {
            Method methodToFind = this.getClass().getMethod(iRequest.getMethod(), iRequest.getArgTypes());
            if (methodToFind == null) {
                lResponse.setError(String.format("Method %s does not exist.", iRequest.getMethod()));
            } else if (iRequest.getProperties() == null) {
                lResponse.setResponse( methodToFind.invoke(this, iRequest.getArgs()));
            } else {
                lResponse.setResponse( methodToFind.invoke(getInstance(iRequest.getProperties()), iRequest.getArgs()));
            }
        } catch (Exception ex) {
            logger.log( Level.SEVERE, "Error invoking local AptServer method", ex);
            lResponse.setError(String.format("Invoking method '%s' failed with an exception. Check the server logs for details.", iRequest.getMethod()));
        }
        return lResponse;
    }

    private AptServlet getInstance( Properties iProperties ) {
        return (AptServlet) APTServers.getAPTServer().getServerRegistry(iProperties).get( this.getServletName() );
    }
}
