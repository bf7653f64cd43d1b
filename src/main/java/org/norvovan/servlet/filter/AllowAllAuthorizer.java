/*
 * Grants every request and needs no setup; the filter uses it when no authorizer class is
 * configured.
 */
package org.norvovan.servlet.filter;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;

import org.norvovan.spi.RequestAuthorizer;

final class AllowAllAuthorizer implements RequestAuthorizer {

	public final void init(FilterConfig config) {
	}

	public final boolean isAuthorized(ServletRequest req) {
		return true;
	}

}
