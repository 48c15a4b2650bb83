package di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.transfer.SocketManager;

/**
 * Gives the Application its SocketManager, built from the application context.
 */
@Module
public class ServerSocketManagerModule {
    private final Context context;

    public ServerSocketManagerModule(Context context) {
        this.context = context;
    }

    @Provides
    SocketManager provideSocketManager() {
        return new SocketManager();
    }
}
