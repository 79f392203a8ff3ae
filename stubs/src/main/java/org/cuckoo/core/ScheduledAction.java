package org.cuckoo.core;

/**
 * Stands in for the scheduler's action: work the scheduler runs at its times (host.Scheduler runs
 * it once per launcher command job).
 */
public interface ScheduledAction {

	void onTime(ScheduledActionContext context);
}
