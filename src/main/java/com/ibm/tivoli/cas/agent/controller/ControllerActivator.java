/*
 * An OSGi bundle activator that publishes a Controller as the ControllerService while this bundle
 * runs. start builds the Controller from this bundle's context, so later shutdown requests act on
 * the framework through it. stop withdraws the service.
 */
package com.ibm.tivoli.cas.agent.controller;

import com.ibm.logging.icl.Level;
import com.ibm.logging.icl.Logger;
import com.ibm.logging.icl.LoggerFactory;
import com.ibm.logging.icl.TraceType;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class ControllerActivator implements BundleActivator {

    private final static Class CLAZZ = ControllerActivator.class;
    private static Logger LOG = LoggerFactory.getLogger(CLAZZ.getPackage().getName());
    private ServiceRegistration controllerSvcRegistration;


    public void start(BundleContext ctx) throws Exception {

        final String METHOD_NAME = "start";

        final boolean traceEnabled = LOG.isEnabled(Level.FINE);
        if (traceEnabled) LOG.trace(TraceType.ENTER, Level.FINE, CLAZZ, METHOD_NAME, "params", ctx);

        Controller controller = new Controller(ctx);

        //
        // register the controller service
        //
        Hashtable props = new Hashtable(3);
        // The service PID is the interface name, the same name the service is registered under.
        props.put(Constants.SERVICE_PID, ControllerService.class.getName());
        props.put("com.ibm.pvcws.wsdl", "");  
        props.put("com.tivoli.agent.connector.secure", "");

        // The registration is kept so stop can withdraw exactly this service.
        controllerSvcRegistration = ctx.registerService(ControllerService.class.getName(),
                                                        controller, props);


        if (traceEnabled) LOG.trace(TraceType.ENTER, Level.FINE, CLAZZ, METHOD_NAME,
                                    "The controller component was successfully deployed and started.");
    }

   
    public void stop(BundleContext ctx) throws Exception {

        final String METHOD_NAME = "stop";

        // Lets stop finish without error when nothing was registered. Clearing the field keeps a
        // repeated stop from calling unregister again.
        if (controllerSvcRegistration != null) {
            controllerSvcRegistration.unregister();
            controllerSvcRegistration = null;
        }

        LOG.trace(TraceType.ENTER, Level.FINE, CLAZZ, METHOD_NAME,
                  "The controller component has been successfully undeployed and stopped.");
    }    
}
