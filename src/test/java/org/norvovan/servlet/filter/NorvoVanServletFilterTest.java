/*
 * Runs Jetty on a free port and drives the NorvoVan servlet filter over HTTP. A request whose
 * X-NorvoVan header asks for capture gets a bucket id in the X-NorvoVan-LogBucket response header.
 * A later request sending getlog with that id receives the captured events as JSON. Other tests
 * cover SinkCache locking, forwarded requests, authorization through SimpleAuthorizer, eviction of
 * unclaimed sinks and filter teardown, and TestLab's error messages.
 */
package org.norvovan.servlet.filter;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;
import org.norvovan.servlet.TestLabServlet;

public class NorvoVanServletFilterTest {

	private static final String BUCKET = "X-NorvoVan-LogBucket";
	/**
	 * Header value asking the filter to capture the request's log with level=DEBUG.
	 */
	private static final String CAPTURE = "logme=0&level=DEBUG";
	/**
	 * Makes TestLab log one "Hello" message with no exceptions through log4j to logger "lab".
	 */
	private static final String TESTLAB = "/testlab?logger=lab&api=log4j&message=Hello&numMsg=1&numExc=0";

	private Server server;
	private String base;

	@After
	public void stopServer() throws Exception {
		// server stays null in the test that never starts one.
		if (server != null) server.stop();
	}

	@Test
	public void capturesAndFetchesTheLogOfOneRequest() throws Exception {
		start(new WebAppContext("src/main/webapp", "/"));

		HttpURLConnection page = get(TESTLAB, CAPTURE, null);
		// TestLab sees DEBUG enabled only because the filter lowered the levels for this request.
		assertTrue(body(page).contains("Is logging for DEBUG enabled? true"));
		String bucket = page.getHeaderField(BUCKET);
		assertNotNull(bucket);

		HttpURLConnection log = get(TESTLAB, "getlog=" + bucket, null);
		String json = body(log);
		// The single captured event is TestLab's "Hello (#1)" from logger lab.1, and its "o"
		// offset follows.
		assertTrue(json, json.startsWith("{\"events\":[{\"e\":[],\"l\":1,\"m\":\"Hello (#1)\",\"n\":\"lab.1\",\"o\":"));
		assertTrue(json, json.contains("\"startTime\":"));
		assertEquals("no-cache", log.getHeaderField("Pragma"));
		// A second getlog for the same bucket returns an empty body, so each log can be fetched
		// once.
		assertEquals("", body(get(TESTLAB, "getlog=" + bucket, null)));

		// Without the X-NorvoVan header no bucket is assigned.
		assertNull(get(TESTLAB, null, null).getHeaderField(BUCKET));
		// the filter lowers the levels back after the response is sent
		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
	}

	@Test
	public void getlogOfARunningRequestBlocksNoOtherRequest() throws Exception {
		SinkCache cache = new SinkCache();
		// removeSink on a sink that is still open waits. The test checks that this wait does not
		// stop getOrCreateSink for another id.
		RequestLogSink running = cache.getOrCreateSink("running");
		Thread getlog = new Thread(() -> cache.removeSink("running"));
		getlog.start();
		// The pause gives the getlog thread time to start waiting.
		Thread.sleep(100);

		Thread other = new Thread(() -> cache.getOrCreateSink("other"));
		other.start();
		other.join(1000);
		// The result is recorded before close, because close releases the waiter either way.
		boolean blocked = other.isAlive();
		// close calls notifyAll, which wakes the removeSink still waiting on this sink.
		running.close();
		assertFalse(blocked);
		getlog.join(1000);
		assertFalse(getlog.isAlive());
	}

	@Test
	public void forwardOpensNoSecondBucket() throws Exception {
		startFilter(new NorvoVanServletFilter(), ".*");

		HttpURLConnection page = get(TESTLAB.replace("/testlab", "/forward"), CAPTURE, null);
		// The forward passes through the filter twice (REQUEST and FORWARD dispatch), yet the
		// response carries only one bucket header.
		assertEquals(1, page.getHeaderFields().get(BUCKET).size());
		assertTrue(body(get(TESTLAB, "getlog=" + page.getHeaderField(BUCKET), null)).contains("\"n\":\"lab.1\""));
	}

	@Test
	public void authorizesByRemoteAddressOrSessionAttribute() throws Exception {
		// The loopback client does not match this address pattern, so only the session attribute
		// can authorize it.
		startFilter(new NorvoVanServletFilter(), "10\\.0\\.0\\.1");

		HttpURLConnection page = get(TESTLAB, CAPTURE, null);
		assertNull(page.getHeaderField(BUCKET));
		// An unauthorized request is still served normally, just without capture.
		assertTrue(body(page).contains("Done."));

		// /login sets the session attribute, and sending its session cookie back makes the next
		// request authorized.
		String cookie = get("/login", null, null).getHeaderField("Set-Cookie").split(";")[0];
		assertNotNull(get(TESTLAB, CAPTURE, cookie).getHeaderField(BUCKET));

		// An authorizer class that cannot be found makes init fail with ServletException.
		assertThrows(ServletException.class, () -> new NorvoVanServletFilter().init(new FilterConfig() {
			public String getFilterName() { return "NorvoVan"; }
			public ServletContext getServletContext() { return null; }
			public String getInitParameter(String name) { return "authorizer".equals(name) ? "no.such.Authorizer" : null; }
			public Enumeration getInitParameterNames() { return null; }
		}));
	}

	@Test
	public void evictsUnclaimedLogsAndRestoresLog4jOnDestroy() throws Exception {
		NorvoVanServletFilter filter = new NorvoVanServletFilter();
		// Short timeouts let the cleaner evict the unclaimed sink well within the 500 ms sleep
		// below.
		filter.sinkTimeoutMillis = 100;
		filter.cleanIntervalMillis = 50;
		startFilter(filter, ".*");
		Appender console = Logger.getRootLogger().getAppender("console");
		// While the filter runs, it puts a filter on log4j's console appender.
		assertNotNull(console.getFilter());
		assertTrue(cleanerRunning());

		String bucket = get(TESTLAB, CAPTURE, null).getHeaderField(BUCKET);
		Thread.sleep(500);
		assertEquals("", body(get(TESTLAB, "getlog=" + bucket, null)));

		// Stopping the server destroys the filter, which removes that filter, restores WARN and
		// stops the cleaner.
		server.stop();
		assertNull(console.getFilter());
		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
		// Polls for up to 50 × 20 ms = 1 s for the cleaner thread to end.
		for (int i = 0; i < 50 && cleanerRunning(); i++) Thread.sleep(20);
		assertFalse(cleanerRunning());
	}

	@Test
	public void testLabReportsBadParameters() throws Exception {
		start(new WebAppContext("src/main/webapp", "/"));

		assertTrue(body(get("/testlab?logger=lab&numMsg=1", null, null))
				.contains("<b>You need to select at least one logging API.</b>"));
		assertTrue(body(get(TESTLAB.replace("numMsg=1", "numMsg=x"), null, null))
				.contains("<b>For input string: &quot;x&quot;</b>"));
		assertTrue(body(get(TESTLAB.replace("api=log4j", "api=other"), null, null))
				.contains("<b>Unsupported logging API: other</b>"));
	}

	private void start(Handler handler) throws Exception {
		// Port 0 lets Jetty pick a free port, and base is built from the port actually bound.
		server = new Server(0);
		server.setHandler(handler);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * The filter with SimpleAuthorizer, before TestLab, a page that forwards to it and a page that
	 * sets the session attribute.
	 */
	private void startFilter(NorvoVanServletFilter filter, String remoteIP) throws Exception {
		FilterHolder holder = new FilterHolder(filter);
		holder.setInitParameter("authorizer", SimpleAuthorizer.class.getName());
		holder.setInitParameter("simpleAuthorizer.remoteIP", remoteIP);
		holder.setInitParameter("simpleAuthorizer.hasSessionAttribute", "norvovan");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// FORWARD is listed so that forwarded requests reach the filter again.
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
		context.addServlet(TestLabServlet.class, "/testlab");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				req.getRequestDispatcher("/testlab").forward(req, resp);
			}
		}), "/forward");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				req.getSession().setAttribute("norvovan", Boolean.TRUE);
			}
		}), "/login");
		start(context);
	}

	private HttpURLConnection get(String path, String norvovan, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// The X-NorvoVan header carries either the capture options or the getlog request.
		if (norvovan != null) connection.setRequestProperty("X-NorvoVan", norvovan);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean cleanerRunning() {
		// The cleaner counts as running if any live thread has a CacheCleaner frame on its stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(CacheCleaner.class.getName())) return true;
		return false;
	}
}
