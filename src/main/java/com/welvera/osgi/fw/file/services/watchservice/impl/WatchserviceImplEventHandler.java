/*
 * Runs a loop that drains the wrapped JDK watch service and republishes each file change as an
 * EventAdmin event. It blocks on take. For every non-overflow event of the signalled key, it posts
 * the registered directory, the file name relative to it and the raw kind, then resets the key.
 * The loop ends only when take is interrupted or the watch service is closed.
 */
package com.welvera.osgi.fw.file.services.watchservice.impl;

import com.welvera.osgi.fw.file.services.watchservice.WatchServiceEvents;

import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchserviceImplEventHandler implements Runnable{
    
    /** SLF4J Logger */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final WatchServiceImpl watcher;

    public WatchserviceImplEventHandler(WatchServiceImpl watcher){
        this.watcher = watcher;
    }
    
    @Override
    public void run(){
        logger.info("Started to monitor the files.");
        WatchService javaWatchService = this.watcher.getWatchService();
        // The watch service is read once. If it is null the loop never runs; otherwise the
        // condition stays true and the loop exits only through the return below.
        while(javaWatchService != null){
            WatchKey key;
            try {
                key = javaWatchService.take();
            } catch (InterruptedException|ClosedWatchServiceException ex) {
                logger.error("The watch service event handler was interrupted and stopped monitoring due to ",ex);
                return;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();
                // OVERFLOW means events were lost and carries no file context, so nothing is
                // posted for it.
                if(StandardWatchEventKinds.OVERFLOW == kind){
                    logger.warn("The watch service event handler receivend an OVERFLOW event for the event.");
                    continue;
                }
                @SuppressWarnings("unchecked")
                WatchEvent<Path> ev = (WatchEvent<Path>)event;
                Path filename = ev.context();
                Map<String, String> props = new HashMap<>();
                /** the base path */
                props.put("path", this.watcher.getWatches().get(key));//the path that was registered.
                /** the file name */
                props.put("name", filename.toString());
                /** the event kind */
                props.put("event", ev.kind().toString());
                // The topic suffix comes from getEventKind; for example, ENTRY_CREATE gives
                // FILE_ADDED. If the key was dropped after it was signalled, the path lookup above
                // yields null.
                this.watcher.getEventAdmin().postEvent(new Event("com/welvera/file/services/watchservice/WatchServiceEvent/"+getEventKind(ev).toString(), props));
                logger.info("An event {} was received for the file {}",event.kind().toString(),filename.toString());
            }
            // Without a reset the key is never signalled again. Reset returns false once the key
            // is cancelled or its directory is inaccessible; the key is then dropped from the
            // cache, so its path is no longer listed and can be added again, and the loop carries
            // on with other keys.
            boolean valid = key.reset();
            if (!valid) {
                logger.error("The key for the resource {} could not be reset. No further event will be received.",key.watchable().toString());
                this.watcher.getWatches().remove(key);
            }
        }
    }
    
    //Maps the watch event kind to the service event (added, removed, modified)
    private WatchServiceEvents getEventKind(WatchEvent event){
        // Returns null for a null event and for any kind other than create, delete or modify.
        if(event==null){
            return null;
        }
        if(StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind())){
            return WatchServiceEvents.FILE_ADDED;
        }
        if(StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind())){
            return WatchServiceEvents.FILE_REMOVED;
        }
        if(StandardWatchEventKinds.ENTRY_MODIFY.equals(event.kind())){
            return WatchServiceEvents.FILE_MODIFIED;
        }
        return null;
    }

}
