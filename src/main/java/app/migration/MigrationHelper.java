package app.migration;

import app.client.Client;

import jp.norvemex.mb.datamigration.presentation.client.ClientService;

public abstract class MigrationHelper {

    /**
     * Overwrites the service's client field; any earlier value is replaced.
     */
    public static void attachData(
            final ClientService service,
            final Client data
    ) {
        service.client = data;
    }
}
