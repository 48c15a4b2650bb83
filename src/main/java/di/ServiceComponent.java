/*
 * A Dagger component that injects ServiceModule's OkHttpClient into ServerService and into
 * ClientService, with one inject method per service type.
 */
package di;

import dagger.Component;

import jp.norvemex.mb.datamigration.presentation.client.ClientService;
import jp.norvemex.mb.datamigration.presentation.server.ServerService;

/**
 * Injects the services' OkHttpClient.
 */
@Component(modules = ServiceModule.class)
public interface ServiceComponent {
    void inject(ServerService service);

    void inject(ClientService service);
}
