package org.cuckoo.core;

/**
 * Stands in for the scheduler's context handed to an action at each run; the actions read nothing
 * from it.
 */
public class ScheduledActionContext {
}
