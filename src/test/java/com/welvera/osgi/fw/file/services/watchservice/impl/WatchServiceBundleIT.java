/*
 * Boots an embedded Felix framework from the directory in the felix.dir system property, installs
 * every jar in its bundle folder and starts the ones that are not fragments, then waits for the
 * WatchService to be published. A proxy EventHandler, registered through the watch bundle, puts
 * FILE_ADDED events on a queue. The test watches a temp directory, creates a file in it, and
 * expects one event naming that file within ten seconds. It then stops the framework and checks
 * that it reached STOPPED.
 */
package com.welvera.osgi.fw.file.services.watchservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the built bundle with the runtime bundles of the start command in an embedded Felix. The
 * bundles have their own class space, so they are looked up from the watch bundle, and the service
 * and the events are reached by reflection.
 */
public class WatchServiceBundleIT {

    @Test
    public void bundleWatchesADirectoryAndStopsCleanly() throws Exception {
        File felix = new File(System.getProperty("felix.dir"));
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(felix, "it-cache").getPath());
        // Wipes the it-cache storage when the framework first initialises, so bundles installed by
        // an earlier run are not reloaded next to the ones installed below.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (File jar : new File(felix, "bundle").listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        Bundle watchBundle = null;
        for (Bundle bundle : bundles) {
            // Fragments cannot be started, so a bundle with a Fragment-Host header is only
            // installed.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
            if (bundle.getSymbolicName().equals("com.welvera.osgi.fw.file.services.watchservice")) {
                watchBundle = bundle;
            }
        }
        ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(watchBundle.getBundleContext(),
                "com.welvera.osgi.fw.file.services.watchservice.WatchService", null);
        tracker.open();
        // waitForService returns null if no matching service appears within 10000 ms, and the next
        // assertion reports that.
        Object service = tracker.waitForService(10000);
        assertNotNull("WatchService not published", service);

        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        Class<?> handlerType = watchBundle.loadClass("org.osgi.service.event.EventHandler");
        Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] {handlerType},
                (proxy, method, args) -> {
                    if (!method.getName().equals("handleEvent")) {
                        // Calls other than handleEvent, such as hashCode, equals or toString made
                        // on the proxy, are answered by the test object.
                        return method.invoke(this, args);
                    }
                    events.add(args[0]);
                    return null;
                });
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // Subscribes to the FILE_ADDED topic alone, so the WATCH_ADDED event from addWatch never
        // reaches the queue and the first polled event is the file's.
        props.put("event.topics", "com/welvera/file/services/watchservice/WatchServiceEvent/FILE_ADDED");
        watchBundle.getBundleContext().registerService(handlerType.getName(), handler, props);

        File dir = Files.createTempDirectory("watched").toFile();
        assertEquals(true, service.getClass().getMethod("addWatch", String.class).invoke(service, dir.getPath()));
        assertEquals(true, new File(dir, "a.txt").createNewFile());
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no FILE_ADDED event within 10 seconds", event);
        assertEquals("a.txt", event.getClass().getMethod("getProperty", String.class).invoke(event, "name"));

        // stop returns before shutdown finishes, and waitForStop blocks for up to 10000 ms. If
        // shutdown does not finish in time, waitForStop yields an event of type WAIT_TIMEDOUT
        // instead of STOPPED.
        framework.stop();
        assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(10000).getType());
    }
}
