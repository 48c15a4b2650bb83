/*
 * Stores the given OkHttpClient in the client field of a ClientService, replacing whatever that
 * field held.
 */
package app.migration;

import okhttp3.OkHttpClient;

import jp.norvemex.mb.datamigration.presentation.client.ClientService;

public abstract class MigrationHelper {

    public static void attachData(
            final ClientService service,
            final OkHttpClient data
    ) {
        service.client = data;
    }
}
