package di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.transfer.AccountLocator;

/**
 * Gives the Application its AccountLocator, built from the application context.
 */
@Module
public class AccountManagerModule {
    private final Context context;

    public AccountManagerModule(Context context) {
        this.context = context;
    }

    @Provides
    AccountLocator provideAccountLocator() {
        return new AccountLocator(context);
    }
}
