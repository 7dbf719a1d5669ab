/*
 * Moves context-path handling from the servlet container into a filter. The embedded server's
 * context path is forced to empty. WrapRequestFilter is built with the configured prefix,
 * "/telegram/bot" by default, and re-presents that prefix as the context path of matching
 * requests. The filter is registered under a very low order value, so it runs before filters with
 * higher order values and they already see the rewritten paths.
 */
package su.obvaza.telegram.infrastructure.config.routing;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
public class RoutingConfiguration {

    /**
     * Lower order values run earlier in the filter chain, so this filter comes before filters with
     * higher values.
     */
    public static final int ROUTING_FILTER_ORDER = -1_000_001;

    @Bean
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> webServerFactoryCustomizer() {
        // With an empty container context path, the whole request path reaches the application as
        // the servlet path, including the prefix. That lets the filter strip the prefix itself.
        return factory -> factory.setContextPath("");
    }

    @Bean
    public WrapRequestFilter wrapRequestFilter(
            @Value("${server.servlet.context-path:/telegram/bot}") String springContextPath) {
        return new WrapRequestFilter(springContextPath);
    }

    @Bean
    public FilterRegistrationBean<OncePerRequestFilter> wrapRequestFilterRegistrationBean(WrapRequestFilter filter) {
        final FilterRegistrationBean<OncePerRequestFilter> registrationBean = new FilterRegistrationBean<>();

        registrationBean.setFilter(filter);
        registrationBean.setName("wrapRequestFilter");
        registrationBean.setOrder(ROUTING_FILTER_ORDER);

        return registrationBean;
    }

}
