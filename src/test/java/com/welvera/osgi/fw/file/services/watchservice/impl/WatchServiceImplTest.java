/*
 * Unit-tests WatchServiceImpl outside any framework. A RecordingEventAdmin is bound and the
 * component activated before each test, and the component is deactivated after it. Each test calls
 * the public WatchService methods on a fresh temporary folder, then reads the posted events back
 * from the recorder's queue with a timeout and checks their topics and properties.
 */
package com.welvera.osgi.fw.file.services.watchservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/** Drives the component as SCR does: bind EventAdmin, activate, deactivate. */
public class WatchServiceImplTest {

    /**
     * Every expected topic is this prefix followed by the name of a WatchServiceEvents constant.
     */
    private static final String TOPIC = "com/welvera/file/services/watchservice/WatchServiceEvent/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RecordingEventAdmin events = new RecordingEventAdmin();
    private final WatchServiceImpl service = new WatchServiceImpl();
    private String dir;

    @Before
    public void activate() throws Exception {
        service.bindEventAdmin(events);
        service.activate(null);
        // The TemporaryFolder rule creates this folder for each test and removes it afterward, so
        // watches never carry over between tests.
        dir = tmp.newFolder("watched").getPath();
    }

    @After
    public void deactivate() {
        service.deactivate(null);
    }

    @Test
    public void addWatchListsThePathAndPostsWatchAdded() throws Exception {
        assertTrue(service.addWatch(dir));
        assertEquals(Collections.singleton(dir), service.getWatchList());
        Event event = events.next();
        assertEquals(TOPIC + "WATCH_ADDED", event.getTopic());
        assertEquals(dir, event.getProperty("message"));

        // Null, empty, nonexistent, a regular file and an already watched directory are all
        // refused. next() has already taken WATCH_ADDED, so the checks after these calls show the
        // list still holds one entry and nothing else was posted.
        assertFalse(service.addWatch(null));
        assertFalse(service.addWatch(""));
        assertFalse(service.addWatch(new File(dir, "missing").getPath()));
        assertFalse(service.addWatch(tmp.newFile("plain.txt").getPath()));
        assertFalse(service.addWatch(dir));
        assertEquals(1, service.getWatchList().size());
        assertTrue(events.received.isEmpty());
    }

    @Test
    public void dropWatchPostsWatchRemovedAndRefusesUnknownPaths() throws Exception {
        service.addWatch(dir);
        events.next();
        // The temp root is the parent of the watched folder and was never added, so dropping it
        // fails.
        assertFalse(service.dropWatch(tmp.getRoot().getPath()));
        assertFalse(service.dropWatch(""));
        assertTrue(service.dropWatch(dir));
        assertTrue(service.getWatchList().isEmpty());
        Event event = events.next();
        assertEquals(TOPIC + "WATCH_REMOVED", event.getTopic());
        assertEquals(dir, event.getProperty("message"));
        assertFalse(service.dropWatch(dir));
    }

    @Test
    public void dropAllWatchesEmptiesTheListAndPostsWatchAllRemoved() throws Exception {
        service.addWatch(dir);
        service.addWatch(tmp.newFolder("other").getPath());
        service.dropAllWatches();
        assertTrue(service.getWatchList().isEmpty());
        // last() drains whatever the two adds posted and returns the newest event, so
        // WATCH_ALL_REMOVED must be the final event posted.
        assertEquals(TOPIC + "WATCH_ALL_REMOVED", events.last().getTopic());
    }

    @Test
    public void fileChangesInAWatchedDirectoryArePosted() throws Exception {
        service.addWatch(dir);
        events.next();
        File file = new File(dir, "a.txt");
        assertTrue(file.createNewFile());
        // The event property carries the kind name, ENTRY_CREATE here. The path property is the
        // watched directory and name is the file's name.
        assertFileEvent(events.next(TOPIC + "FILE_ADDED"), "ENTRY_CREATE");
        Files.write(file.toPath(), "changed".getBytes("UTF-8"));
        assertFileEvent(events.next(TOPIC + "FILE_MODIFIED"), "ENTRY_MODIFY");
        assertTrue(file.delete());
        assertFileEvent(events.next(TOPIC + "FILE_REMOVED"), "ENTRY_DELETE");

        // A deleted watched directory leaves the list and can be watched again once recreated.
        assertTrue(new File(dir).delete());
        // Polls up to 100 times at 100 ms, about 10 seconds, for the deleted directory to leave
        // the list. The loop asserts nothing, but addWatch below returns false if the path is
        // still listed.
        for (int i = 0; i < 100 && !service.getWatchList().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(dir).mkdir());
        assertTrue(service.addWatch(dir));
    }

    @Test
    public void unbindingAnOlderEventAdminKeepsTheNewerOne() throws Exception {
        RecordingEventAdmin newer = new RecordingEventAdmin();
        // The newer admin is bound before the older one is unbound, and the unbind of the older
        // one must not clear the newer.
        service.bindEventAdmin(newer);
        service.unbindEventAdmin(events);
        service.addWatch(dir);
        assertEquals(TOPIC + "WATCH_ADDED", newer.next().getTopic());
        assertTrue(events.received.isEmpty());
        // Unbinding the admin currently held leaves none, so getEventAdmin returns null.
        service.unbindEventAdmin(newer);
        assertNull(service.getEventAdmin());
    }

    private void assertFileEvent(Event event, String kind) {
        assertEquals(dir, event.getProperty("path"));
        assertEquals("a.txt", event.getProperty("name"));
        assertEquals(kind, event.getProperty("event"));
    }

    /**
     * postEvent and sendEvent feed the same queue, so the tests see every event whichever delivery
     * the service uses.
     */
    private static class RecordingEventAdmin implements EventAdmin {
        final BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();

        public void postEvent(Event event) {
            received.add(event);
        }

        public void sendEvent(Event event) {
            received.add(event);
        }

        Event next() throws InterruptedException {
            // Blocks for up to 10 seconds and fails the test with a message instead of returning
            // null.
            Event event = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event within 10 seconds", event);
            return event;
        }

        /** Skips other events, such as the modify that may follow a create, up to the topic. */
        Event next(String topic) throws InterruptedException {
            Event event = next();
            while (!topic.equals(event.getTopic())) {
                event = next();
            }
            return event;
        }

        Event last() throws InterruptedException {
            // Waits up to 10 seconds for the first event, then empties the queue without waiting,
            // so an event posted after the drain is not seen.
            Event event = next();
            while (!received.isEmpty()) {
                event = received.poll();
            }
            return event;
        }
    }
}
