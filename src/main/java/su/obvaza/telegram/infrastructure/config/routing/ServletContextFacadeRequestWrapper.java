package su.obvaza.telegram.infrastructure.config.routing;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import lombok.Setter;

/**
 * Request whose context path and servlet path are set by WrapRequestFilter; until set, they are
 * the wrapped request's.
 */
@Setter
public class ServletContextFacadeRequestWrapper extends HttpServletRequestWrapper {
    private String contextPath;
    private String servletPath;

    public ServletContextFacadeRequestWrapper(HttpServletRequest request) {
        super(request);
        this.contextPath = request.getContextPath();
        this.servletPath = request.getServletPath();
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getServletPath() {
        return servletPath;
    }
}
