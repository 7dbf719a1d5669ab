/*
 * Wraps each request so that the chain sees the configured prefix as part of the context path,
 * with only the rest left as the servlet path. A request whose path lies outside the prefix is
 * still wrapped, but its paths are left as the container reported them.
 */
package su.obvaza.telegram.infrastructure.config.routing;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
public class WrapRequestFilter extends OncePerRequestFilter {

    /**
     * The prefix to strip, such as "/telegram/bot". Matching adds "/" after it, so a prefix ending
     * in "/" would only match paths containing a double slash.
     */
    private final String context;

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain filterChain)
            throws ServletException, IOException {
        final ServletContextFacadeRequestWrapper wrapper = new ServletContextFacadeRequestWrapper(request);

        // The prefix must be a whole path segment. For example, "/telegram/bot/start" becomes
        // context "/telegram/bot" and servlet path "/start", while "/telegram/botx" stays as is.
        if (request.getServletPath().equals(this.context) || request.getServletPath().startsWith(this.context + "/")) {
            // The prefix is appended to the container's own context path rather than replacing it.
            // With the empty path set by the routing configuration, the result is the prefix
            // alone.
            wrapper.setContextPath(request.getContextPath() + this.context);

            String newPath = request.getServletPath().substring(this.context.length());
            // An exact match such as "/telegram/bot" leaves nothing after the prefix. "/" is
            // substituted so the servlet path is never empty.
            if (newPath.isEmpty()) {
                newPath = "/";
            }

            wrapper.setServletPath(newPath);

        }

        // The wrapper is passed on in every case, so every filter further down the chain receives
        // the wrapped request.
        filterChain.doFilter(wrapper, response);
    }
}
