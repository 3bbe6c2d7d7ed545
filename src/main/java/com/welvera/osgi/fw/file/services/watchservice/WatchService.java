/*
 * The service that the bundle publishes: callers add and drop watched directories by path string,
 * and each change is posted through EventAdmin under the topics of WatchServiceEvents.
 */
package com.welvera.osgi.fw.file.services.watchservice;

import java.util.Set;

public interface WatchService {

    boolean addWatch(String path);

    boolean dropWatch(String path);

    void dropAllWatches();

    Set<String> getWatchList();
}
