/*
 * A Dagger component that takes what the five listed modules provide and injects it into
 * DataMigrationApp through inject.
 */
package di;

import dagger.Component;

import jp.norvemex.mb.datamigration.presentation.DataMigrationApp;

/**
 * Fills the Application's five manager fields.
 */
@Component(modules = {P2pManagerModule.class, AccountManagerModule.class, AnalyticsManagerModule.class,
        ClientSocketManagerModule.class, ServerSocketManagerModule.class})
public interface AppComponent {
    void inject(DataMigrationApp app);
}
