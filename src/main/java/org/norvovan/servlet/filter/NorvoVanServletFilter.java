/*
 * Servlet filter that acts only on authorized requests carrying the X-NorvoVan header. Such a
 * request either captures one request's log4j output into a log sink keyed by a random bucket id,
 * or fetches a captured sink as JSON and removes it from the cache. init builds the authorizer,
 * the sink cache, a background cleaner thread and the log4j appender; destroy detaches the
 * appender and stops the cleaner. During the chained call, the header parameters, bucket id and
 * sink reach the appender through the log4j MDC.
 */
package org.norvovan.servlet.filter;

import flexjson.JSONSerializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.norvovan.lib.log4j.NorvoVanAppender;
import org.norvovan.spi.RequestAuthorizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter allows the client to obtain log events from log4j as expected.
 * Log events are returned in the JSON response.
 */
public class NorvoVanServletFilter implements Filter {

	/**
	 * Package-private so that the cache cleaner and the sink evictor log through this same logger.
	 */
	static final Logger LOG = LoggerFactory.getLogger(NorvoVanServletFilter.class);

	private RequestAuthorizer authorizer;
	
	SinkCache sinkCache;

	private NorvoVanAppender log4jHandler;

	private CacheCleaner cacheCleaner;
	
	/**
	 * If log data is not collected by the client, then the request log is deleted from cache
	 * after it is for such a long time idle. 
	 */
	int sinkTimeoutMillis = 30 * 1000;
	/**
	 * Pause between eviction passes. With the 30 second timeout, an unclaimed sink can live up to
	 * about 45 seconds.
	 */
	int cleanIntervalMillis = 15 * 1000;
	
	/**
	 * Set once setCharacterEncoding throws NoSuchMethodError; from then on the charset is sent in
	 * the content type instead.
	 */
	private boolean charsetUnsupported = false;

	private final SecureRandom bucketIdRandom = new SecureRandom();
		
	public void init(FilterConfig filterConfig) throws ServletException {
		
		LOG.info("Initializing NorvoVan servlet filter.");
		
		String authClassName = filterConfig.getInitParameter("authorizer");
		if (authClassName != null) {
			try {
				// Needs a public no-argument constructor; any failure here stops filter
				// initialization.
				authorizer = (RequestAuthorizer) Class.forName(authClassName).newInstance();
				authorizer.init(filterConfig);
			} catch (Exception e) {
				throw new ServletException("Error instantiating request authorizer class: "
						+ authClassName, e);
			}
		} else {
			String warn = "NorvoVan authorizer is not set! Use of authorizer is highly recommended.";
			filterConfig.getServletContext().log("WARNING: " + warn);
			LOG.warn(warn);
			authorizer = new AllowAllAuthorizer();
		}

		sinkCache = new SinkCache();
		cacheCleaner = new CacheCleaner(this);
		
		new Thread(cacheCleaner).start();
		
		log4jHandler = new NorvoVanAppender();
		log4jHandler.attach(LogManager.getLoggerRepository());

		filterConfig.getServletContext().log("Initialized NorvoVan servlet filter.");
		
	}

	public void destroy() {
		
		if (log4jHandler != null) {
			log4jHandler.detach();
		}
		
		cacheCleaner.stop();

		LOG.debug("Sent exit signal to cache cleaner.");
		
	}

	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		
		String ldHeader = request.getHeader("X-NorvoVan");
				
		if (ldHeader != null && authorizer.isAuthorized(req)) {

			LOG.debug("Received request for {} with LD header {}.", request.getRequestURI(), ldHeader);

			// The header value is read like a URL query: "logme=0" starts capture and
			// "getlog=<id>" collects a bucket.
			Map params = parseQuery(ldHeader);

			String requestedBucketId = (String) params.get("getlog");

			if ("0".equals(params.get("logme"))) {

				boolean isOuterMostRequest = false;

				String bucketId = nextBucketId();
				
				RequestLogSink logSink = null;
				try {

					// A value already in the MDC means capture was set up earlier on this thread,
					// so this pass neither creates a sink nor cleans up.
					Map currentMDC = (Map) MDC.get("NorvoVanHttpRequest");
					if (currentMDC == null) {
						
						params.put("BUCKET", bucketId);
						
						logSink = sinkCache.getOrCreateSink(bucketId);
						
						// This object is used upon request redirection
						// to identify the whole redirection logic as one HTTP request.
						params.put("LogSink", logSink);
						MDC.put("NorvoVanHttpRequest", params);						
						
						isOuterMostRequest = true;
						LOG.debug("@Log4j: Set MDC {} to {}.", "NorvoVanHttpRequest", bucketId);

						log4jHandler.increaseLevel(params);
					} else {
						// The stored sink is compared by identity with the cached one.
						// getOrCreateSink creates and caches a new sink if the bucket is no longer
						// cached.
						if (currentMDC.get("LogSink") == sinkCache.getOrCreateSink((String) currentMDC.get("BUCKET"))) {
							LOG.debug("@Log4j: MDC {} is already set to {}. No worries. This is detected as possible request redirection.",
									"NorvoVanHttpRequest", currentMDC);
						} else {
							LOG.warn("@Log4j: MDC {} is already set to {}. Do you have two NorvoVan filters active?",
									"NorvoVanHttpRequest", currentMDC);
						}
					}

					if (isOuterMostRequest) {
						// The client reads the bucket id from this header so it can request the
						// log later.
						response.addHeader("X-NorvoVan-LogBucket", bucketId );
					}

					chain.doFilter(request, response);
					
				} finally {
					
					// Only the pass that set the MDC clears it and closes the sink, which lets a
					// waiting collector return.
					if (isOuterMostRequest) {
						MDC.remove("NorvoVanHttpRequest");
						org.slf4j.MDC.remove("NorvoVanHttpRequest");

						if (logSink != null) {
							logSink.close();
						}
						log4jHandler.decreaseLevel(params);
					}

				}

			} else if (requestedBucketId != null) {
				
				LOG.debug("Requested log bucket {}", requestedBucketId);
				
				// Blocks until the sink is closed, or closes it after 60 seconds without updates;
				// an unknown id yields null.
				RequestLogSink logSink = sinkCache.removeSink(requestedBucketId);
				
				try {
					if (!this.charsetUnsupported ) {
						response.setCharacterEncoding("UTF8");
					}
				} catch (NoSuchMethodError e) {
					this.charsetUnsupported = true;
				}
				if (this.charsetUnsupported) {
					response.setContentType("application/json; charset=utf-8");
				} else {
					response.setContentType("application/json");					
				}
				
				
				// These headers stop browsers and proxies from caching the one-time log response.
				response.setDateHeader("Expires", 0);
				response.setHeader("Cache-Control", "private, no-store, no-cache, must-revalidate, max-stale=0");
				response.addHeader("Cache-Control", "post-check=0, pre-check=0");
				response.setHeader("Pragma", "no-cache");
				
				PrintWriter writer = response.getWriter();
				// An unknown or already collected bucket produces an empty response body.
				String jsonSource = "";
				if (logSink != null) {
					// Only startTime and the listed short event fields are written; exclude("*")
					// drops every other property.
					jsonSource = new JSONSerializer().include("startTime")
					.include("events", "events.o", "events.n", "events.l", "events.m", "events.e")
					.exclude("*")
					.deepSerialize(logSink); 
				}
				
				LOG.debug("JSON response size is: {}", jsonSource.length());
				
				writer.print(jsonSource);
				
				writer.flush();
				writer.close();
				
			} else {
				chain.doFilter(req,resp);
			}

		} else {
			chain.doFilter(req,resp);
		}

	}

	
	/**
	 * Builds a 32-character lowercase hex id from 16 random bytes. For byte -93 (0xA3), (-93 >> 4)
	 * & 0xF = 10 and -93 & 0xF = 3, giving "a3". The masks undo sign extension of negative bytes.
	 */
	synchronized private String nextBucketId() {
		byte[] bytes = new byte[16];
		bucketIdRandom.nextBytes(bytes);
		StringBuffer id = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			id.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			id.append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return id.toString();
	}
	

	/**
	 * Keys are decoded and lowercased, while values are only decoded. Pairs without a value are
	 * skipped, so "LogMe=0&x&getlog=" yields {logme=0}. For "a=b=c" only "b" is kept.
	 */
	private static Map parseQuery(String ldHeader) {
		Map map = new HashMap();
		String[] pairs = ldHeader.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] kv = pairs[i].split("=");
			if (kv.length >= 2) {
				try {
					map.put(URLDecoder.decode(kv[0], "UTF8").toLowerCase(),
							URLDecoder.decode(kv[1], "UTF8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	
}
