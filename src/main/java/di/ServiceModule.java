package di;

import dagger.Module;
import dagger.Provides;

import okhttp3.OkHttpClient;

/**
 * The HTTP client that the services use to reach the other phone.
 */
@Module
public class ServiceModule {
    @Provides
    OkHttpClient provideOkHttpClient() {
        return new OkHttpClient();
    }
}
