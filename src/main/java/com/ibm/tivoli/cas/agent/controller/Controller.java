/*
 * Lets a caller stop or restart the agent without waiting for the work to finish. Each call starts
 * a ShutdownWorker thread and returns at once. About five seconds later the worker sets a system
 * property telling a nonstop endpoint whether it is restarting or stopping. It then stops the OSGi
 * system bundle, polls until the framework is RESOLVED, and exits the JVM. The BundleContext given
 * at construction is the only state the worker reads. Stop and restart differ only in the property
 * value written, and both paths exit with status 0.
 */
package com.ibm.tivoli.cas.agent.controller;

import com.ibm.logging.icl.Level;
import com.ibm.logging.icl.Logger;
import com.ibm.logging.icl.LoggerFactory;
import com.ibm.logging.icl.TraceType;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Controller implements ControllerService {

    private final static Class CLAZZ = Controller.class;
    private static Logger LOG = LoggerFactory.getLogger(CLAZZ.getPackage().getName());
    /**
     * The delay before shutdown begins: 5 * 1000 = 5000 milliseconds.
     */
    private final static int THREAD_SLEEP_TIME = 5*1000; // 5 seconds
    /**
     * May be null; shutdownContainer then skips stopping the framework and goes straight to
     * System.exit.
     */
    private final BundleContext context;


    public Controller(BundleContext context) {
        this.context = context;
    }


    /**
     * Returns as soon as the worker thread starts, so the caller sees the method complete before
     * the agent goes down.
     */
    public void restartEndpoint() {

        final String METHOD_NAME = "restartEndpoint";

        // Read once so the trace strings are built only when FINE is on; the INFO note below is
        // also gated by this FINE check.
        final boolean traceEnabled = LOG.isEnabled(Level.FINE);
        if (traceEnabled) LOG.trace(TraceType.ENTER, Level.FINE, CLAZZ, METHOD_NAME, "no params");

        if (traceEnabled) LOG.trace(TraceType.NOTE, Level.INFO, CLAZZ, METHOD_NAME,
                                    "The system is restarting the nonstop");

        // true makes the worker record "inbandrestart" when the nonstop property is set.
        Thread thread = new ShutdownWorker(true);
        thread.start();

        if (traceEnabled) LOG.trace(TraceType.EXIT, Level.FINE, CLAZZ, METHOD_NAME,
                                    "no return value");
    }


    public void stopEndpoint() {

        final String METHOD_NAME = "stopEndpoint";

        final boolean traceEnabled = LOG.isEnabled(Level.FINE);
        if (traceEnabled) LOG.trace(TraceType.ENTER, Level.FINE, CLAZZ, METHOD_NAME, "no params");

        if (traceEnabled) LOG.trace(TraceType.NOTE, Level.INFO, CLAZZ, METHOD_NAME,
                                    "The nonstop is stopping");

        // false makes the worker record "inbandstop" instead; everything else matches
        // restartEndpoint.
        Thread thread = new ShutdownWorker(false);
        thread.start();

        if (traceEnabled) LOG.trace(TraceType.EXIT, Level.FINE, CLAZZ, METHOD_NAME,
                                    "no ret value");
    }


    /**
     * Non-static inner class, so it reads the enclosing Controller's context field.
     */
    private class ShutdownWorker extends Thread {
        /**
         * Set once in the constructor and read only in run.
         */
        private boolean restart = false;

        ShutdownWorker(boolean restartEndpoint) {
            super();
            restart = restartEndpoint;
        }


       /**
         * shutdown osgi, will block until finished
         */
        private void shutdownContainer() {

            String METHOD_NAME = "shutdownContainer";

            LOG.trace(TraceType.NOTE, Level.FINE, ShutdownWorker.class, METHOD_NAME,
                      "Shutting down OSGi container....");

            if (context != null) {
                // The system bundle represents the whole framework, so stopping it shuts down
                // every bundle in the container.
                Bundle systemBundle = context.getBundle(org.osgi.framework.Constants.SYSTEM_BUNDLE_ID);

                if (systemBundle != null) {
                    try {
                        systemBundle.stop();
                    } catch(BundleException e)  {
                        LOG.trace(TraceType.ENTER, Level.FINE, ShutdownWorker.class, METHOD_NAME,
                                  "exception:", e);
                        // The framework did not stop and will not reach RESOLVED, so end the JVM now.
                        System.exit(0);
                    }
                }

                //
                //  block until shutdown complete
                //
                while(systemBundle.getState() != Bundle.RESOLVED) {
                    try {
                        // Polls once per second; interrupts are swallowed so the loop keeps
                        // waiting until RESOLVED is reached.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {}
                }
                LOG.trace(TraceType.NOTE, Level.FINE, ShutdownWorker.class, METHOD_NAME,
                          "SystemBundle is in RESOLVED state");
            } 

            // Runs on every other path, including a null context. Every path exits with status 0
            // for both stop and restart.
            System.exit(0);
        }


        /**
         * Runs in a fixed order: delay, record the nonstop state, then shut down. Control never
         * returns from shutdownContainer because it ends in System.exit.
         */
        public void run() {

            String METHOD_NAME = "run";

            final boolean traceEnabled = LOG.isEnabled(Level.FINE);

            //
            // wait a few seconds before shutting down the container
            //

            try {
                if (traceEnabled) LOG.trace(TraceType.ENTER, Level.INFO, ShutdownWorker.class, METHOD_NAME,
                                            "The controller is waiting a few seconds before shutting down the common agent.");
                // An interrupt ends the wait early and shutdown still goes ahead.
                sleep(THREAD_SLEEP_TIME);            
            } catch (InterruptedException e) {
                if (traceEnabled) LOG.trace(TraceType.ENTER, Level.FINE, ShutdownWorker.class, METHOD_NAME,
                                            "exception:", e);
            }

            //
            // record whether the nonstop endpoint is restarting or stopping
            //
            String nonstop = System.getProperty("com.ibm.tivoli.cas.agent.nonstop");
            // The match is exact and case-sensitive. For example, "TRUE" or an unset property
            // writes no state, and only the shutdown follows.
            if ("true".equals(nonstop)) {
                if (restart) {
                    System.setProperty("com.ibm.tivoli.cas.agent.nonstop.state", "inbandrestart");
                } else {
                    System.setProperty("com.ibm.tivoli.cas.agent.nonstop.state", "inbandstop");
                }                    
            }

            shutdownContainer();
        }
    }
}
