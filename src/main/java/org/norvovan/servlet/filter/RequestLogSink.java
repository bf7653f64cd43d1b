/*
 * Collects the log events of one request while it is open and stamps each event with the
 * milliseconds elapsed since the sink was created. After close(), new events are dropped and
 * getEvents exposes the collected list read-only. Before that, getEvents returns an empty list.
 * close also wakes any thread waiting on the sink's monitor.
 */
package org.norvovan.servlet.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.norvovan.spi.LevelListener;

public class RequestLogSink {

	/**
	 * List of events in the log in the right order.
	 */
	private List events = new ArrayList();

	/**
	 * Request start time -- when the sink is created.
	 */
	private long startTime = System.currentTimeMillis();

	private long lastUpdatedTime = System.currentTimeMillis();

	private boolean closed = false;

	public synchronized final void addEvent(LevelListener evnt) {
		if (closed) {
			return;
		}
		long nowTime = System.currentTimeMillis();
		this.lastUpdatedTime = nowTime;
		// The offset is relative to startTime and is cast to int, so it fits only for requests
		// shorter than about 24 days.
		evnt.setOffsetTime((int) (nowTime - startTime));
		this.events.add(evnt);
	}

	public synchronized List getEvents() {
		if (closed) {
			return Collections.unmodifiableList(events);
		}
		return Collections.emptyList();
	}

	public synchronized final void close() {
		this.closed = true;
		this.notifyAll();
	}

	public synchronized final boolean isClosed() {
		return closed;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

}
