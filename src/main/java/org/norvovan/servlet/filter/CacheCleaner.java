package org.norvovan.servlet.filter;

/**
 * The purpose of the cleaner is to delete log sinks that are not claimed by the client.
 */
final class CacheCleaner implements Runnable {

	final NorvoVanServletFilter filter;
	private boolean stopped;

	CacheCleaner(NorvoVanServletFilter filter) {
		this.filter = filter;
		this.stopped = false;
	}

	public final synchronized void run() {
		while(!stopped) {
			try {
				wait(filter.cleanIntervalMillis);
			} catch (InterruptedException ignore) {}
			filter.sinkCache.evictOutdated(new SinkEvictor(this));			
		}
		NorvoVanServletFilter.LOG.info("Exited NorvoVan cache cleaner.");
	}

	final synchronized void stop() {
		stopped = true;
		notifyAll();
	}

}
