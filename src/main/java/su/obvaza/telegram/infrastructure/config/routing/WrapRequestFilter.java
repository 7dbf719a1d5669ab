package su.obvaza.telegram.infrastructure.config.routing;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Emulates a context path by moving the configured prefix from the servlet path into the context
 * path of a wrapped request.
 */
@RequiredArgsConstructor
public class WrapRequestFilter extends OncePerRequestFilter {

    private final String context;

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain filterChain)
            throws ServletException, IOException {
        final ServletContextFacadeRequestWrapper wrapper = new ServletContextFacadeRequestWrapper(request);

        // This is a plain string-prefix match. For example, "/telegram/bot/start" becomes context
        // "/telegram/bot" and servlet path "/start".
        if (request.getServletPath().startsWith(this.context)) {
            wrapper.setContextPath(request.getContextPath() + this.context);

            String newPath = request.getServletPath().substring(this.context.length());
            // A request for exactly the prefix leaves an empty remainder, which becomes "/".
            if (newPath.isEmpty()) {
                newPath = "/";
            }

            wrapper.setServletPath(newPath);

        }

        // Requests that don't match still go on wrapped, with paths unchanged.
        filterChain.doFilter(wrapper, response);
    }
}
