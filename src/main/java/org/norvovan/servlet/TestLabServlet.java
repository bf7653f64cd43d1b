/*
 * Functional-test servlet that reports which log4j levels are enabled for a requested logger. It
 * then emits a requested number of plain and exception log calls through the selected logging
 * APIs. GET is handled as POST. doPost writes its progress as HTML divs and routes each generated
 * entry through logWithApis. On any failure it prints the escaped exception message, then closes
 * the outer div.
 */
package org.norvovan.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * For functional tests.
 */
@SuppressWarnings("serial")
public class TestLabServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		req.setCharacterEncoding("UTF8");
		resp.setContentType("text/html; charset=utf-8");

		PrintWriter writer = resp.getWriter();
		writer.println("<div>");

		String loggerName = null;

		try {
			writeDiv("Current time: " + new java.util.Date(), writer);

			loggerName = req.getParameter("logger");

			writeDiv("Testing <i>log.isXXXEnabled()</i> for logging category: " + escapeHtml(loggerName), writer);

			Logger logger = Logger.getLogger(loggerName);
			
			writeDiv("Is logging for TRACE enabled? " + logger.isTraceEnabled(), writer);
			writeDiv("Is logging for DEBUG enabled? " + logger.isDebugEnabled(), writer);
			writeDiv("Is logging for INFO enabled? " + logger.isInfoEnabled(), writer);
			writeDiv("Is logging for WARN enabled? " + logger.isEnabledFor(Priority.WARN), writer);
			writeDiv("Is logging for ERROR enabled? " + logger.isEnabledFor(Priority.ERROR), writer);
			writeDiv("Is logging for FATAL enabled? " + logger.isEnabledFor(Priority.FATAL), writer);

			writeDiv("Obtaining logging api parameter.", writer);
			String[] apis = req.getParameterValues("api");
			
			// A missing or empty api parameter stops the request here, so nothing is logged; the
			// catch below prints this message.
			if (apis == null || apis.length == 0) {
				throw new IllegalArgumentException("You need to select at least one logging API.");
			}
			
			writeDiv("Requested logger name: " + escapeHtml(loggerName), writer);

			String message = req.getParameter("message");

			writeDiv("Requested message base: " + escapeHtml(message), writer);

			writeDiv("Parsing number of plain log messages to generate.", writer);

			// A missing or non-numeric numMsg makes parseInt throw NumberFormatException, which
			// the catch block reports in bold.
			int numMessages = Integer.parseInt(req.getParameter("numMsg"));

			writeDiv("Number of plain log messages to generate: " + numMessages, writer);

			writeDiv("Parsing number of exception logs to generate.", writer);
						
			int numExceptions = Integer.parseInt(req.getParameter("numExc"));

			writeDiv("Number of exception logs to generate: " + numExceptions, writer);

			writeDiv("Generating message logs...", writer);

			// Each message goes to a child logger. With logger "app" and numMsg 2, "base (#1)" is
			// logged to "app.1" and "base (#2)" to "app.2".
			for (int i=1; i<=numMessages; i++) {
				logWithApis(loggerName + "." + i, message + " (#" + i +")", apis, null, writer);
			}
			
			writeDiv("Generating exception logs...", writer);
			
			Exception exc = null;
			
			for (int i=1; i<=numExceptions; i++) {
				// Each new exception wraps the previous one as its cause, so exception #3 carries
				// the chain #3, #2, #1.
				exc = new Exception("Something wrong happened. (Exception #" + i +")", exc);
				logWithApis(loggerName + "." + i, message + " (#" + i +")", apis, exc, writer);
			}
			
			writeDiv("Done.", writer);
			
		} catch (Exception e) {
			// The message text is escaped. An exception without a message prints as "null" because
			// escapeHtml uses String.valueOf.
			writeDiv("<b>" + escapeHtml(e.getMessage()) + "</b>", writer);
		} finally {
			writer.println("</div>");
			writer.close();
		}

	}

	private static void writeDiv(String text, PrintWriter out) {
		out.print("<div>");
		out.print(text);
		out.println("</div>");
	}

	/**
	 * Escapes request supplied text before it is written into the HTML output.
	 */
	private static String escapeHtml(String text) {
		// The ampersand is replaced first so that the entities added by later replacements are not
		// escaped twice. Null input becomes the text "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void logWithApis(String loggerName, String msg, String[] apis, Throwable e, PrintWriter out) {
		// Only "log4j" is recognised. Any other value writes an unsupported notice on every call,
		// so the notice repeats for each generated message. Plain messages go to all six log4j
		// levels, while exceptions are logged only at ERROR.
		for (int i=0; i < apis.length; i++) {
			if ("log4j".equals(apis[i])) {
				Logger logger = Logger.getLogger(loggerName);				
				if (e == null) {
					logger.trace(msg);
					logger.debug(msg);
					logger.info(msg);
					logger.warn(msg);
					logger.error(msg);
					logger.fatal(msg);
				} else {
					logger.error(msg, e);
				}
				
			} else {
				writeDiv("<b>Unsupported logging API: " + escapeHtml(apis[i]) + "</b>", out);
			}
		}
	}
}
