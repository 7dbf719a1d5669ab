/*
 * Builds the Spring bean that implements ZollaExternalApi. It uses an OkHttp client with a
 * five-second connect timeout that adds a basic authentication header to every request, and
 * Retrofit wraps that client together with the shared Jackson converter.
 */
package su.obvaza.telegram.infrastructure.zolla;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import retrofit2.Converter;
import retrofit2.Retrofit;

@Configuration
public class ZollaExternalApiConfig {

    @Bean
    public ZollaExternalApi zollaOrderApi(
            final Converter.Factory jacksonConverterFactory,
            @Value("${su.obvaza.telegram.bot.zolla.api.url:http://localhost:8092/}") String url,
            @Value("${su.obvaza.telegram.bot.zolla.api.user:}") final String user,
            @Value("${su.obvaza.telegram.bot.zolla.api.password:}") final String password
    ) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(
                        chain -> {
                            // The credential is built inside the interceptor, so it is computed
                            // again for every outgoing request.
                            String credential = Credentials.basic(user, password);
                            return chain.proceed(chain.request().newBuilder().header("authorization", credential).build());
                        }
                )
                .build();

       // Retrofit resolves the relative paths of ZollaExternalApi against this URL, so a
       // configured value must end with a slash.
       return new Retrofit.Builder()
               .baseUrl(url)
               .addConverterFactory(jacksonConverterFactory)
               .client(client)
               .build()
               .create(ZollaExternalApi.class);
    }


}
