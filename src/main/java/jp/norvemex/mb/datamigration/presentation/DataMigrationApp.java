/*
 * Application object that holds the migration's process-wide state: injected managers for
 * accounts, analytics, P2P, and client and server sockets, plus a few connection flags and a
 * counter for string IDs. onCreate must run first. It turns analytics collection on or off from
 * the stored agreement, and it has the Dagger component fill the @Inject fields; each getter fails
 * for a field that is still unset. Of the managers, only the P2P one can be swapped at runtime,
 * through recreateP2pManager. clearFilesDir empties the app's private files directory unless the
 * settings say to keep it.
 */
package jp.norvemex.mb.datamigration.presentation;

import kotlin.jvm.internal.Intrinsics;

import app.BaseApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

import di.AccountManagerModule;
import di.AnalyticsManagerModule;
import di.ClientSocketManagerModule;
import di.DaggerAppComponent;
import di.P2pManagerModule;
import di.ServerSocketManagerModule;

import java.io.File;
import javax.inject.Inject;

import app.transfer.AccountLocator;
import app.transfer.ConnectionManager;
import app.transfer.P2pConnectionManager;
import app.transfer.SocketManager;
import app.transfer.TransferAnalytics;

import app.util.MigrationSettings;

public final class DataMigrationApp extends BaseApplication {
    @Inject public AccountLocator accountManager;
    @Inject public TransferAnalytics analyticsManager;
    @Inject public ConnectionManager clientSocketManager;

    private boolean p2pConnected;

    private boolean resetOnlyFlag;

    private boolean socketReady;

    private boolean migrationReady;

    /**
     * Counter behind nextId; it starts at 0 and goes back to 0 only through resetSequence.
     */
    private int sequence;
    @Inject public P2pConnectionManager p2pManager;
    @Inject public SocketManager serverSocketManager;

    /**
     * Increments before returning, so after resetSequence the IDs run "1", "2", "3". There is no
     * bound check, so past Integer.MAX_VALUE the count wraps to negative.
     */
    public final String nextId() {
        this.sequence++;
        return String.valueOf(this.sequence);
    }

    public final void resetSequence() {
        this.sequence = 0;
    }

    /**
     * Clears all four connection flags at once; the sequence counter keeps its value and has its
     * own reset.
     */
    public final void resetFlags() {
        this.p2pConnected = false;
        this.resetOnlyFlag = false;
        this.socketReady = false;
        this.migrationReady = false;
    }

    public final boolean isP2pConnected() {
        return this.p2pConnected;
    }

    public final void setP2pConnected(boolean z) {
        this.p2pConnected = z;
    }

    public final boolean isSocketReady() {
        return this.socketReady;
    }

    public final void setSocketReady(boolean z) {
        this.socketReady = z;
    }

    public final boolean isMigrationReady() {
        return this.migrationReady;
    }

    public final void setMigrationReady(boolean z) {
        this.migrationReady = z;
    }

    /**
     * Deletes only plain files at the top level of the files directory; subdirectories and their
     * contents stay, and a failed delete is ignored. If listFiles returns null,
     * checkNotNullExpressionValue throws instead of looping.
     */
    public final void clearFilesDir() {
        if (!MigrationSettings.companion.isFilesKept(this)) {
            File[] files = getFilesDir().listFiles();
            Intrinsics.checkNotNullExpressionValue(files, "filesDir.listFiles()");
            int length = files.length;
            for (int i = 0; i < length; i++) {
                if (files[i].isFile()) {
                    files[i].delete();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Collection is set from the stored agreement on every process start, so it stays disabled
        // until the agreement has been accepted.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(MigrationSettings.companion.isAgreementAccepted(this));
        // Each module receives this Application. inject(this) then sets the five @Inject fields
        // that the getters below depend on.
        DaggerAppComponent.builder().p2pManagerModule(new P2pManagerModule(this)).accountManagerModule(new AccountManagerModule(this)).analyticsManagerModule(new AnalyticsManagerModule(this)).clientSocketManagerModule(new ClientSocketManagerModule(this)).serverSocketManagerModule(new ServerSocketManagerModule(this)).build().inject(this);
    }

    /**
     * Valid only after onCreate has injected the field. Before that, the field name goes to Intrinsics.throwUninitializedPropertyAccessException
     * and null is returned; the other getters below follow the same rule.
     */
    public final SocketManager getServerSocketManager() {
        SocketManager socketManager = this.serverSocketManager;
        if (socketManager != null) {
            return socketManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("serverSocketManager");
        return null;
    }

    public final P2pConnectionManager getP2pManager() {
        P2pConnectionManager p2pConnectionManager = this.p2pManager;
        if (p2pConnectionManager != null) {
            return p2pConnectionManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("p2pManager");
        return null;
    }

    public final void setP2pManager(P2pConnectionManager p2pConnectionManager) {
        Intrinsics.checkNotNullParameter(p2pConnectionManager, "<set-?>");
        this.p2pManager = p2pConnectionManager;
    }

    public final ConnectionManager getClientSocketManager() {
        ConnectionManager connectionManager = this.clientSocketManager;
        if (connectionManager != null) {
            return connectionManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("clientSocketManager");
        return null;
    }

    public final AccountLocator getAccountManager() {
        AccountLocator accountLocator = this.accountManager;
        if (accountLocator != null) {
            return accountLocator;
        }
        Intrinsics.throwUninitializedPropertyAccessException("accountManager");
        return null;
    }

    public final TransferAnalytics getAnalyticsManager() {
        TransferAnalytics transferAnalytics = this.analyticsManager;
        if (transferAnalytics != null) {
            return transferAnalytics;
        }
        Intrinsics.throwUninitializedPropertyAccessException("analyticsManager");
        return null;
    }

    /**
     * Releases the current manager before building a fresh one directly, not through Dagger.
     * getP2pManager throws first if injection has not run.
     */
    public final void recreateP2pManager() {
        getP2pManager().release();
        setP2pManager(new P2pConnectionManager(this));
    }
}
