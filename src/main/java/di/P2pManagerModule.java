package di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.transfer.P2pConnectionManager;

/**
 * Gives the Application its P2pConnectionManager, built from the application context.
 */
@Module
public class P2pManagerModule {
    private final Context context;

    public P2pManagerModule(Context context) {
        this.context = context;
    }

    @Provides
    P2pConnectionManager provideP2pConnectionManager() {
        return new P2pConnectionManager(context);
    }
}
