/*
 * Builds the app's shared services once per process in onCreate and exposes them through read-only
 * lateinit properties, so reading any of them before onCreate throws. Local repository changes and
 * regained connectivity both enqueue sync work through SyncScheduler. The online flag mirrors the
 * default network's availability. Background collection runs in a SupervisorJob scope on
 * Dispatchers.Default that nothing here cancels.
 */
package id.dorlevex.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.Configuration
import id.dorlevex.app.data.CycleRepository
import id.dorlevex.app.data.SyncCoordinator
import id.dorlevex.app.data.SyncEngine
import id.dorlevex.app.data.SyncRuntime
import id.dorlevex.app.data.SyncScheduler
import id.dorlevex.app.data.VaultDatabase
import id.dorlevex.app.data.api.ApiClient
import id.dorlevex.app.domain.SyncTrigger
import id.dorlevex.app.security.CryptoManager
import id.dorlevex.app.security.PinManager
import id.dorlevex.app.security.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Application composition root. Wires the CycleRepository with the vault database and
 * crypto, observes local changes, and applies connectivity triggers to the sync scheduler.
 */
class DorleVexApplication : Application(), Configuration.Provider {

    lateinit var repository: CycleRepository
        private set
    lateinit var pinManager: PinManager
        private set
    lateinit var apiClient: ApiClient
        private set
    lateinit var sessionStore: SessionStore
        private set

    /**
     * Starts true, so consumers see the app as online until the first onLost callback says
     * otherwise.
     */
    private val mutableOnline = MutableStateFlow(true)
    val online: StateFlow<Boolean> = mutableOnline.asStateFlow()

    /**
     * Never cancelled here, so the collector launched in onCreate can keep running for the life of
     * the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // WorkManager initialises on demand from this configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val crypto = CryptoManager()
        val db = VaultDatabase.create(this)
        // The same CryptoManager instance is shared by the repository, the PIN manager and the
        // session store.
        repository = CycleRepository(db.vaultDao(), crypto)
        pinManager = PinManager(this, crypto)
        sessionStore = SessionStore(this, crypto)
        // ApiClient takes sessionStore as an argument, so sessionStore must be built first.
        apiClient = ApiClient(sessionStore, BuildConfig.API_BASE_URL)

        // Assemble the sync coordinator and hand it to the worker's runtime.
        SyncRuntime.runner = SyncCoordinator(repository, db.vaultDao(), SyncEngine(apiClient), sessionStore)

        // Every local change (repository emit) schedules a sync.
        appScope.launch {
            // Suspends for as long as the changes flow emits, and each emitted ownerId enqueues
            // one LocalChange sync for that owner.
            repository.changes.collect { ownerId ->
                SyncScheduler.enqueue(this@DorleVexApplication, ownerId, SyncTrigger.LocalChange)
            }
        }

        registerConnectivityTrigger()
    }

    private fun registerConnectivityTrigger() {
        // Without a ConnectivityManager, no callback is registered and online stays at its initial
        // true.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // runCatching swallows any exception from registration, which leaves online unchanged and
        // the app with no connectivity trigger.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    mutableOnline.value = true
                    // Sync is enqueued only when the current vault state has a cloud ownerId; when
                    // it is null, availability only updates the flag.
                    repository.state.value.cloud.ownerId
                        ?.let { owner -> SyncScheduler.enqueue(this@DorleVexApplication, owner, SyncTrigger.ConnectivityRegained) }
                }

                override fun onLost(network: Network) {
                    // Loss only updates the flag; nothing is cancelled or scheduled here.
                    mutableOnline.value = false
                }
            })
        }
    }
}
