package di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.transfer.ConnectionManager;

/**
 * Gives the Application its ConnectionManager, built from the application context.
 */
@Module
public class ClientSocketManagerModule {
    private final Context context;

    public ClientSocketManagerModule(Context context) {
        this.context = context;
    }

    @Provides
    ConnectionManager provideConnectionManager() {
        return new ConnectionManager(context);
    }
}
