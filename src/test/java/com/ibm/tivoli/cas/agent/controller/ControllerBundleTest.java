/*
 * Tests the controller bundle in two ways. In-process, it starts a Felix framework with the jar
 * named by the bundle.jar property and checks that the service is registered and withdrawn. For
 * the shutdown cases, it runs this class's main in a child JVM and parses the output. main prints
 * how long the service call took to return, and a shutdown hook prints how long the JVM took to
 * end plus the nonstop state property. assertShutdown needs a return within one second, exit code
 * 0 at least five seconds after the call, and the expected state.
 */
package com.ibm.tivoli.cas.agent.controller;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Runs the built bundle in a Felix framework. The class path holds the bundle's classes too, so
 * services are looked up with getAllServiceReferences and called by reflection. stopEndpoint and
 * restartEndpoint end the JVM, so each runs through main in a JVM of its own.
 */
public class ControllerBundleTest {

    private static final String SERVICE = "com.ibm.tivoli.cas.agent.controller.ControllerService";
    private static final String BUNDLE_JAR = System.getProperty("bundle.jar");

    private static BundleContext startBundle() throws Exception {
        // Each framework gets a new temporary storage directory, so no bundle cache from an
        // earlier run is reused.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE,
                                       Files.createTempDirectory("felix").toString()));
        felix.start();
        BundleContext ctx = felix.getBundleContext();
        ctx.installBundle(Paths.get(BUNDLE_JAR).toUri().toString()).start();
        return ctx;
    }

    /** A context whose system bundle stays ACTIVE and throws when it is stopped. */
    private static BundleContext failingContext() {
        Object bundle = Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
            (proxy, method, args) -> {
                if (method.getName().equals("stop")) throw new BundleException("stop refused");
                // Every call other than stop returns ACTIVE, so a state check still sees the
                // system bundle running after the refused stop.
                return Bundle.ACTIVE;
            });
        // Every context method returns the same bundle proxy, so any bundle lookup on this context
        // gets the failing system bundle.
        return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[] {BundleContext.class}, (proxy, method, args) -> bundle);
    }

    /**
     * Calls the service method args[0], then reports from a shutdown hook how the JVM ended. With
     * failing.stop set it calls a Controller on failingContext instead of the bundle's service.
     */
    public static void main(String[] args) throws Exception {
        boolean failing = Boolean.getBoolean("failing.stop");
        BundleContext ctx = failing ? failingContext() : startBundle();
        Object service = failing ? new Controller(ctx)
            : ctx.getService(ctx.getAllServiceReferences(SERVICE, null)[0]);
        long called = System.currentTimeMillis();
        // The hook runs as the JVM ends, so its time spans the call up to the exit. An unset
        // property prints as the text null.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(
            "exit after " + (System.currentTimeMillis() - called) + " state "
            + System.getProperty("com.ibm.tivoli.cas.agent.nonstop.state"))));
        service.getClass().getMethod(args[0]).invoke(service);
        System.out.println("returned after " + (System.currentTimeMillis() - called));
    }

    private static void assertShutdown(String method, String nonstop, String state, boolean failing)
            throws Exception {
        Path log = Files.createTempFile("controller", ".log");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child inherits this test's class path and gets the jar, nonstop flag and failing
        // switch as system properties, so main can rebuild the same setup.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Dbundle.jar=" + BUNDLE_JAR, "-Dcom.ibm.tivoli.cas.agent.nonstop=" + nonstop,
            "-Dfailing.stop=" + failing, ControllerBundleTest.class.getName(), method)
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // This kills a child still running after the 60-second wait. ended records whether it
        // finished first, and the assertion below fails before exitValue is read on a killed
        // child.
        process.destroyForcibly();
        String out = Files.readString(log);
        assertTrue(out, ended);
        assertEquals(out, 0, process.exitValue());
        // \s+ spans the line break between the two printed lines. For example, "returned after 12"
        // then "exit after 5010 state inbandstop" gives 12, 5010 and inbandstop.
        Matcher m = Pattern.compile("returned after (\\d+)\\s+exit after (\\d+) state (\\S+)").matcher(out);
        assertTrue(out, m.find());
        assertTrue(out, Long.parseLong(m.group(1)) < 1000);
        assertTrue(out, Long.parseLong(m.group(2)) >= 5000);
        assertEquals(state, m.group(3));
    }

    @Test
    public void startRegistersTheServiceAndStopWithdrawsIt() throws Exception {
        BundleContext ctx = startBundle();
        ServiceReference<?> ref = ctx.getAllServiceReferences(SERVICE, null)[0];
        assertEquals(SERVICE, ref.getProperty(Constants.SERVICE_PID));
        assertEquals("", ref.getProperty("com.ibm.pvcws.wsdl"));
        assertEquals("", ref.getProperty("com.tivoli.agent.connector.secure"));
        ref.getBundle().stop();
        // Once the bundle has stopped, no reference matches, and the lookup yields null rather
        // than an empty array.
        assertNull(ctx.getAllServiceReferences(SERVICE, null));
        // Stopping the system bundle shuts down the framework started for this test.
        ctx.getBundle().stop();
    }

    @Test
    public void stopEndpointRecordsInbandstop() throws Exception {
        assertShutdown("stopEndpoint", "true", "inbandstop", false);
    }

    @Test
    public void restartEndpointRecordsInbandrestart() throws Exception {
        assertShutdown("restartEndpoint", "true", "inbandrestart", false);
    }

    @Test
    public void stateIsLeftUnsetWhenNonstopIsNotTrue() throws Exception {
        assertShutdown("stopEndpoint", "false", "null", false);
    }

    @Test
    public void stopEndpointEndsTheJvmWhenTheSystemBundleFailsToStop() throws Exception {
        assertShutdown("stopEndpoint", "true", "inbandstop", true);
    }
}
