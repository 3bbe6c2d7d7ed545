/*
 * The events the watch service posts. The constant's string form ends the topic
 * "com/welvera/file/services/watchservice/WatchServiceEvent/".
 */
package com.welvera.osgi.fw.file.services.watchservice;

public enum WatchServiceEvents {
    WATCH_ADDED, WATCH_REMOVED, WATCH_ALL_REMOVED, FILE_ADDED, FILE_REMOVED, FILE_MODIFIED
}
