/*
 * Builds one OkHttp client, optionally routed through an HTTP or SOCKS5 proxy chosen by
 * properties, and hands that same client to both the blocking Telegram client and the long-polling
 * application. The bot bean is then assembled from the blocking client, the command factory and
 * the feature visibility service. Every returned client has 70-second connect and read timeouts, a
 * pool keeping up to 200 idle connections for 70 seconds, and retry on connection failure.
 */
package su.obvaza.telegram.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.telegram.telegrambots.longpolling.TelegramBotsLongPollingApplication;
import org.telegram.telegrambots.longpolling.util.TelegramOkHttpClientFactory;

import su.obvaza.telegram.infrastructure.command.UserCommandFactory;
import su.obvaza.telegram.infrastructure.command.visibility.FeatureVisibilityService;
import su.obvaza.telegram.infrastructure.locale.ITranslateService;
import su.obvaza.telegram.infrastructure.telegram.TelegramAccountingBot;
import su.obvaza.telegram.infrastructure.telegram.custom.BlockingTelegramClient;

@Configuration
@ComponentScan("su.obvaza.telegram")
public class LongPollingBotConfig {

  /**
   * Direct client with no proxy, used when the proxy type is blank or names a scheme other than
   * http or socks5.
   */
  private static OkHttpClient getOkHttpClient() {
    return new OkHttpClient.Builder()
        .readTimeout( 70, TimeUnit.SECONDS )
        .connectTimeout( 70, TimeUnit.SECONDS )
        .connectionPool( new ConnectionPool(200, 70, TimeUnit.SECONDS) )
        .retryOnConnectionFailure( true )
        .build();
  }

  /**
   * The empty defaults let the bean build without any proxy properties; only a non-blank type
   * turns proxying on, and an unrecognised value such as "https" falls through to the direct
   * client.
   */
  @Bean(name = "okClient")
  public OkHttpClient okClientHttp(@Value("${telegram.bot.proxy.type:}") final String proxyType,
                                   @Value("${telegram.bot.proxy.host:}") final String proxyHost,
                                   @Value("${telegram.bot.proxy.port:}") final Integer proxyPort,
                                   @Value("${telegram.bot.proxy.username:}") final String proxyUsername,
                                   @Value("${telegram.bot.proxy.password:}") final String proxyPassword) {
    if (proxyType != null && !proxyType.isBlank()) {
      if ("http".equals(proxyType)) {
        // The second supplier yields an authenticator that answers a proxy challenge by rebuilding
        // the challenged request with a Basic Proxy-Authorization header made from the configured
        // username and password.
        final OkHttpClient tunnelClient = new TelegramOkHttpClientFactory.HttpProxyOkHttpClientCreator(
            () -> new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)),
            () -> (route, response) -> {
              String credential = Credentials.basic(proxyUsername, proxyPassword);
              return response.request().newBuilder().header("Proxy-Authorization", credential).build();
            }
        ).get();
        // Rebuilding from the tunnel client keeps its proxy settings while overriding timeouts,
        // pool and retry to match the direct client.
        return tunnelClient.newBuilder()
            .connectTimeout(70, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(200, 70, TimeUnit.SECONDS))
            .retryOnConnectionFailure(true)
            .build();
      } else if ("socks5".equals(proxyType)) {
        // SOCKS credentials go through the JVM-wide java.net Authenticator, which replaces any
        // default already set for the whole process; it is not installed when the username is
        // blank.
        if (proxyUsername != null && !proxyUsername.isBlank()) {
          Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
              // Answers only for the configured proxy host (case-insensitive) and port; any other
              // request gets null, meaning no credentials.
              if (getRequestingHost().equalsIgnoreCase(proxyHost)) {
                if (proxyPort == getRequestingPort()) {
                  return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                }
              }
              return null;
            }
          });
        }
        final OkHttpClient tunnelClient = new TelegramOkHttpClientFactory.SocksProxyOkHttpClientCreator(
            () -> new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort))
        ).get();
        return tunnelClient.newBuilder()
            .connectTimeout(70, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(200, 70, TimeUnit.SECONDS))
            .retryOnConnectionFailure(true)
            .build();
      }
      return getOkHttpClient();
    } else {
      return getOkHttpClient();
    }
  }

  /**
   * The token property has no default, so startup fails if it is not configured.
   */
  @Bean
  public BlockingTelegramClient telegramClient(@Qualifier("okClient") final OkHttpClient okClient,
                                               @Value("${su.obvaza.telegram.bot.token}") final String token,
                                               final ITranslateService translateService) {
    return new BlockingTelegramClient(okClient, token, translateService);
  }

  /**
   * Polling shares the same client as outgoing calls, so fetching updates and sending both follow
   * the proxy settings.
   */
  @Bean(name = "telegramBotsApplication")
  public TelegramBotsLongPollingApplication telegramBotsApplication(
      @Qualifier("okClient") final OkHttpClient okClient) {
    return new TelegramBotsLongPollingApplication(ObjectMapper::new, () -> okClient);
  }

  @Bean
  public TelegramAccountingBot telegramAccountingBot(final BlockingTelegramClient telegramClient,
                                                     final UserCommandFactory commandFactory,
                                                     final FeatureVisibilityService featureService) {
    return new TelegramAccountingBot(telegramClient, commandFactory, featureService);
  }
}
