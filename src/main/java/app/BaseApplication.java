package app;

import android.app.Application;

import contacts.ContactsHelper;

/**
 * The Application that DataMigrationApp builds on: hands the application context to the helpers
 * that read it later.
 */
public abstract class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContactsHelper.companion.init(this);
    }
}
