package org.norvovan.servlet.filter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache cleaner will instantiate objects of this class in order to decide what log sinks to evict.
 * <p>
 * Cleaner will pass instance of it to the cache. Cache will call {@link #evictExpired(java.util.HashMap)}.
 * This class will delete expired sinks from cache.
 */
public class SinkEvictor {

	final CacheCleaner cleaner;

	public void evictExpired(HashMap sinks) {
		
		int numDeleted = 0;
		
		for (Iterator it = sinks.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			RequestLogSink sink = (RequestLogSink) e.getValue();
			long expiryTime = sink.getLastUpdatedTime()
					+ cleaner.filter.sinkTimeoutMillis;
			long now = System.currentTimeMillis();
			if (expiryTime < now) {
				it.remove();
				NorvoVanServletFilter.LOG.debug("Deleted log sink {} from cache.", e.getKey());
				numDeleted++;
			} 
		}	
		
		if (numDeleted > 0) {
			NorvoVanServletFilter.LOG.warn("Deleted {} outdated log sinks from cache. This should have been deleted when client collects the log.", numDeleted);
		}
		
	}

	SinkEvictor(CacheCleaner cleaner) {
		this.cleaner = cleaner;
	}

}
