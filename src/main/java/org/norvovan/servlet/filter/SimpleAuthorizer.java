package org.norvovan.servlet.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.norvovan.spi.RequestAuthorizer;

/**
 * This authorizer verifies value of remote address and/or host, or a specified
 * session attribute of the client in order to determine it's rights to do the
 * job.
 */
public class SimpleAuthorizer implements RequestAuthorizer {

	private String sessionAttributeName;
	private Pattern remoteHostPattern;
	private Pattern remoteIpPattern;

	public void init(FilterConfig config) {
		sessionAttributeName = config
				.getInitParameter("simpleAuthorizer.hasSessionAttribute");
		String initParam = config.getInitParameter("simpleAuthorizer.remoteHost");
		
		if (initParam != null) {
			remoteHostPattern = Pattern.compile(initParam);
		} else {
			remoteHostPattern = null;
		}
		
		initParam = config.getInitParameter("simpleAuthorizer.remoteIP");
		
		if (initParam != null) {
			remoteIpPattern = Pattern.compile(initParam);
		} else {
			remoteIpPattern = null;
		}						
	}

	public boolean isAuthorized(ServletRequest req) {
		if (this.remoteIpPattern != null) {
			Matcher m = remoteIpPattern.matcher(req.getRemoteAddr());
			if (m.matches()) {
				return true;
			}
		}

		if (this.remoteHostPattern != null) {
			Matcher m = this.remoteHostPattern.matcher(req.getRemoteHost());
			if (m.matches()) {
				return true;
			}
		}

		// if acceptable IP addresses are not defined, or none of them is an
		// accepted then check if accepted session attribute is in session:
		if (req instanceof HttpServletRequest) {
			HttpServletRequest hsr = (HttpServletRequest) req;
			HttpSession sess = hsr.getSession(false);
			if (sessionAttributeName != null && sess != null
					&& sess.getAttribute(sessionAttributeName) != null) {
				return true;
			}
		}

		return false;
	}

}
