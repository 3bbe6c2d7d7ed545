/*
 * Wraps one JDK watch service as an OSGi component and republishes directory changes through
 * EventAdmin. Activation creates the watcher and starts a handler on a one-thread executor,
 * passing it this instance. Callers add and drop watches by path string. Each registration's key
 * is cached against its path so the handler can map signalled keys back to directories. Each add
 * or drop posts an event with the path under "message". Deactivation closes the watcher, which
 * makes the handler's blocking take throw and end, and shuts the executor down. eventAdmin must
 * be bound before any add, drop or event.
 */
package com.welvera.osgi.fw.file.services.watchservice.impl;

import com.welvera.osgi.fw.file.services.watchservice.WatchService;
import com.welvera.osgi.fw.file.services.watchservice.WatchServiceEvents;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate=true)
@Service
public class WatchServiceImpl implements WatchService {
    
	/** SLF4J Logger */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/** The WatchService it wraps */
	private java.nio.file.WatchService watcher;
	
	/** The cache of monitored paths. */
	private final Map<WatchKey, String> watches = Collections.synchronizedMap(new HashMap<WatchKey, String>());
	
	/** ExecutorService to handle the event processing */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/** OSGi EventAdmin to send executed events */
	@Reference
	EventAdmin eventAdmin;
	public EventAdmin getEventAdmin(){
		return this.eventAdmin;
	}

	@Activate
	public void activate(ComponentContext ctxt){
	    logger.info("Watcher service started.");
	    try {
            // Must be created before the handler starts, because the handler reads the watch
            // service once and does nothing if it is null.
            watcher = FileSystems.getDefault().newWatchService();
            executor.execute(new WatchserviceImplEventHandler(this));
        } catch (IOException e) {
            // On failure watcher stays null, no handler runs, and addWatch returns false for every
            // path.
            logger.error("Could not create the watch service.", e);
        }
	}

	@Deactivate
	public void deactivate(ComponentContext ctxt){
		try {
            if(watcher != null){
                watcher.close();
            }
        } catch (IOException e) {
            logger.error("Could not close the watch service.", e);
        }
		executor.shutdown();
	}

	public boolean addWatch(String path) {
	    if(path == null || path.isEmpty()||watcher == null){
	        return false;
	    }
	    Path resource = Paths.get(path);
	    try {
	        // The duplicate check compares the given strings, not resolved paths. So "a/b" and
	        // "a/b/" count as different entries.
	        if(!getWatchList().contains(path)){
	            // Throws IOException when the path cannot be registered, for example when it is
	            // not an existing directory. Nothing is then cached, and false is returned.
	            WatchKey key = resource.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE,StandardWatchEventKinds.ENTRY_MODIFY,StandardWatchEventKinds.ENTRY_DELETE);
	            watches.put(key, path);
	            sendEvent(path,WatchServiceEvents.WATCH_ADDED);
	            return true;
	        }else{
	            logger.warn("The path {} tried to be registered, but already was.",path);
	        }
        } catch (IOException e) {
            logger.error("Could not register the resource "+path+" to the watch service.", e);
        }
	    return false; 
	}

	public boolean dropWatch(String path) {
		if(path == null || path.isEmpty()){
		    return false;
		}
		synchronized(this.watches){
		    for(Map.Entry<WatchKey, String> tuple:this.watches.entrySet())  {
		        if(path.equals(tuple.getValue())){
		            // Cancelling first stops further events for this key before its path mapping goes
		            // away. Returning right after the removal means the loop never advances past the
		            // removed entry.
		            tuple.getKey().cancel();
		            watches.remove(tuple.getKey());
		            sendEvent(path,WatchServiceEvents.WATCH_REMOVED);
		            return true;
		        }
		    }
		}
		logger.warn("Could not drop the watch for the key {} because it was not found on the cache.",path);
		return false;
	}
	
	private void sendEvent(String path, WatchServiceEvents event){
	    Map<String,String> props = new HashMap<String,String>();
        props.put("message", path);
        // The topic is the fixed prefix followed by the event constant's string form.
        this.eventAdmin.postEvent(createEvent("com/welvera/file/services/watchservice/WatchServiceEvent/"+event, props));
	}

	/**
	 * Cancels every key, then clears the cache. WATCH_ALL_REMOVED is posted with empty properties
	 * even when nothing was watched.
	 */
	public void dropAllWatches() {
		synchronized(this.watches){
		    for(Map.Entry<WatchKey, String> tuple:this.watches.entrySet())  {
		        tuple.getKey().cancel();
		    }
		    watches.clear();
		}
		this.eventAdmin.postEvent(createEvent("com/welvera/file/services/watchservice/WatchServiceEvent/"+WatchServiceEvents.WATCH_ALL_REMOVED, new HashMap<String,String>()));
	}

	/**
	 * Builds a new set on each call, so changing the result does not touch the cache. Each call
	 * costs one pass over all watches, including the one addWatch makes.
	 */
	public Set<String> getWatchList() {
	    Set<String> paths = new HashSet<String>();
		synchronized(this.watches){
		    for(Map.Entry<WatchKey, String> tuple:this.watches.entrySet()){
		        paths.add(tuple.getValue());
		    }
		}
		return paths;
	}
	
	/**
	 * Hands the handler the live map, not a copy, so key lookups see watches added or dropped
	 * since.
	 */
	protected Map<WatchKey, String> getWatches(){
	    return this.watches;
	}
	
	public java.nio.file.WatchService getWatchService(){
	    return this.watcher;
	}

    private Event createEvent(String topicName, Map<String,String> props) {
        return new Event(topicName, props);
    }
    
    protected void bindEventAdmin(EventAdmin eventAdmin){
        this.eventAdmin = eventAdmin;
    }
    
    protected void unbindEventAdmin(EventAdmin admin){
        // Clears the field only if the departing service is the one held, so unbinding an older
        // reference keeps a newer binding.
        if(this.eventAdmin == admin){
            this.eventAdmin = null;
        }
    }

}
