package org.norvovan.servlet.filter;

import java.util.HashMap;

public final class SinkCache {

	/**
	 * Cache of <bucket id, sink>.
	 */
	private HashMap sinks = new HashMap();
	
    public final synchronized RequestLogSink getOrCreateSink(String bucketId) {
    	RequestLogSink sink = (RequestLogSink) sinks.get(bucketId);
    	if (sink == null) {
    		sink = new RequestLogSink();
    		sinks.put(bucketId, sink);
    	}
    	return sink;
    }
    
    public final RequestLogSink removeSink(String bucketId) {
    	
    	RequestLogSink sink;
    	// only the removal holds the cache; waiting for the sink does not block other requests
    	synchronized (this) {
    		sink = (RequestLogSink) sinks.remove(bucketId);
    	}
    	
        if (sink != null) {
        	while (!sink.isClosed()) {
        		
        		if ((System.currentTimeMillis() - sink.getLastUpdatedTime()) > 60 * 1000) {
        			// it is better to close rather than to wait forever.
        			sink.close();
        		}
        		// wait a second before checking again
            	synchronized(sink) { 
            		try {
						sink.wait(1 * 1000);
					} catch (InterruptedException e) {
						// stop waiting, as on timeout, and keep the interrupt status
						sink.close();
						Thread.currentThread().interrupt();
					}
            	}
        		
        	}
        }
        return sink;
    }
    
    public final synchronized void evictOutdated(SinkEvictor evictor) {
    	evictor.evictExpired(sinks);
    }   
	
	
}
