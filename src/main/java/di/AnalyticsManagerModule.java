package di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.transfer.TransferAnalytics;

/**
 * Gives the Application its TransferAnalytics, built from the application context.
 */
@Module
public class AnalyticsManagerModule {
    private final Context context;

    public AnalyticsManagerModule(Context context) {
        this.context = context;
    }

    @Provides
    TransferAnalytics provideTransferAnalytics() {
        return new TransferAnalytics(context);
    }
}
