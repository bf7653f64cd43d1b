/*
 * Decides per servlet request whether it is authorized; init receives the servlet FilterConfig.
 */
package org.norvovan.spi;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;

public interface RequestAuthorizer {

    void init(FilterConfig filterConfig);

    boolean isAuthorized(ServletRequest request);
}
