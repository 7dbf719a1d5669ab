/*
 * Builds the Retrofit clients for the external services (accounting, accounting admin, cash
 * server, sale renderer, counter and card issuance), all sharing one Jackson converter factory,
 * and also defines a shared EventBus bean. Each client gets its own OkHttpClient with a connect
 * timeout, and all but the sale renderer get an interceptor that adds HTTP Basic credentials from
 * properties. The two accounting clients share getAccountingResponse, which leaves the header off
 * when the user is empty, while the cash server, counter and issuance clients always send it.
 */
package su.obvaza.telegram.infrastructure.external;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import su.obvaza.telegram.infrastructure.external.bonus.AccountingAdminService;
import su.obvaza.telegram.infrastructure.external.bonus.AccountingService;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.infrastructure.external.counter.CounterService;
import su.obvaza.telegram.infrastructure.external.issuancecard.IssuanceCardService;
import su.obvaza.telegram.infrastructure.external.salerenderer.SaleRendererService;

@Configuration
public class ClientServiceConfiguration {
    private static final String AUTHORIZATION_HEADER = "Authorization";

    @Bean
    public JacksonConverterFactory jacksonConverterFactory() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        return JacksonConverterFactory.create(mapper);
    }

    @Bean
    public AccountingService accountingService(Converter.Factory jacksonConverterFactory,
                                               @Value("${su.obvaza.telegram.bot.accountingservice.url}")
                                               String accountingServiceUrl,
                                               @Value("${su.obvaza.telegram.bot.accountingservice.prefix}")
                                               String accountingServicePrefix,
                                               @Value("${su.obvaza.telegram.bot.accountingservice.user}")
                                               final String user,
                                               @Value("${su.obvaza.telegram.bot.accountingservice.password}")
                                               final String password) {
        // Host and prefix are joined as plain strings, so any separating slash must come from the
        // properties, and Retrofit rejects a base URL that does not end in a slash.
        String baseUrl = accountingServiceUrl + accountingServicePrefix;
        // Only the connect timeout is set, at 1 second against 5 for the other services; read and
        // write timeouts stay at OkHttp's defaults.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(chain -> getAccountingResponse(user, password, chain))
                .connectTimeout(1, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                                        .baseUrl(baseUrl)
                                        .addConverterFactory(jacksonConverterFactory)
                                        .client(client)
                                        .build();
        return retrofit.create(AccountingService.class);
    }

    @Bean
    public CsService csService(Converter.Factory jacksonConverterFactory,
                               @Value("${su.obvaza.telegram.bot.csservice.prefix}")
                               String csservicePrefix,
                               @Value("${su.obvaza.telegram.bot.csservice.user}")
                               final String user,
                               @Value("${su.obvaza.telegram.bot.csservice.password}")
                               final String password) {
        // The credential is built and set on every request even when the user is empty; header()
        // replaces any Authorization header already present, whereas getAccountingResponse uses
        // addHeader, which appends one.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    String credential = Credentials.basic(user, password);
                    Request request = chain.request()
                            .newBuilder()
                            .header(AUTHORIZATION_HEADER, credential)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        // Here the prefix property alone is the whole base URL, unlike the accounting client,
        // which joins a host and a prefix.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(csservicePrefix)
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .build();
        return retrofit.create(CsService.class);
    }

    @Bean
    public SaleRendererService saleRendererService(Converter.Factory jacksonConverterFactory,
                                                   @Value("${su.obvaza.telegram.bot.salerendererservice.prefix}")
                                                   String prefix) {
        // No interceptor is added, so the renderer is called without credentials.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(prefix)
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .build();
        return retrofit.create(SaleRendererService.class);
    }

    @Bean
    public CounterService counterService(Converter.Factory jacksonConverterFactory,
                                         @Value("${su.obvaza.telegram.bot.counter.prefix}")
                                         String prefix,
                                         @Value("${su.obvaza.telegram.bot.counter.user}")
                                         final String user,
                                         @Value("${su.obvaza.telegram.bot.counter.password}")
                                         final String password) {
        // Same always-on Basic authentication as the cash server client.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    String credential = Credentials.basic(user, password);
                    Request request = chain.request()
                            .newBuilder()
                            .header(AUTHORIZATION_HEADER, credential)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(prefix)
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .build();
        return retrofit.create(CounterService.class);
    }

    /**
     * Every property here has a default, so the issuance client is built even when none of its
     * settings are configured.
     */
    @Bean
    public IssuanceCardService issuanceCardService(Converter.Factory jacksonConverterFactory,
                                                 @Value("${su.obvaza.telegram.bot.issuance.card.prefix:http://localhost:8094}")
                                                 String prefix,
                                                 @Value("${su.obvaza.telegram.bot.issuance.card.user:admin}")
                                                  final String user,
                                                 @Value("${su.obvaza.telegram.bot.issuance.card.password:admin}")
                                                  final String password) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    String credential = Credentials.basic(user, password);
                    Request request = chain.request()
                            .newBuilder()
                            .header(AUTHORIZATION_HEADER, credential)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(prefix)
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .build();
        return retrofit.create(IssuanceCardService.class);
    }

    /**
     * A TARGET_CLASS proxy mode makes injection points receive a class-based proxy that delegates
     * to the one bus named common.
     */
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public EventBus getCommonEventBus() {
        return new EventBus("common");
    }

    @Bean
    public AccountingAdminService accountingAdminService(final Converter.Factory jacksonConverterFactory,
                                                         @Value("${su.obvaza.telegram.bot.accountingservice.url}")
                                                         final String accountingServiceUrl,
                                                         @Value("${su.obvaza.telegram.bot.accounting.admin.service.prefix:http://localhost:38054/}")
                                                         final String prefix,
                                                         @Value("${su.obvaza.telegram.bot.accountingservice.user}")
                                                         final String user,
                                                         @Value("${su.obvaza.telegram.bot.accountingservice.password}")
                                                         final String password) {
        // The accounting user name becomes the last path segment of the admin base URL, so each
        // configured user gets its own path, and the trailing slash is what Retrofit's base-URL
        // check requires.
        String baseUrl = accountingServiceUrl + prefix + user + '/';
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(chain -> getAccountingResponse(user, password, chain))
                .connectTimeout(1, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .build();
        return retrofit.create(AccountingAdminService.class);
    }

    /**
     * With a null or empty user the request passes through untouched, so leaving the user empty
     * turns authentication off for both accounting clients.
     */
    private static Response getAccountingResponse(final String user, final String password, final Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!StringUtils.isEmpty(user)) {
            String credential = Credentials.basic(user, password);
             request = chain.request()
                            .newBuilder()
                            .addHeader(AUTHORIZATION_HEADER, credential)
                            .build();
        }
        return chain.proceed(request);
    }
}
