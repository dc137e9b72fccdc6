package ci.digitera.thyrka.caisse

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import ci.digitera.thyrka.caisse.data.Repo
import ci.digitera.thyrka.caisse.data.Updater
import java.util.concurrent.TimeUnit

/**
 * Crée le Repo et l'Updater de l'application, puis planifie l'envoi périodique des ventes.
 */
class CaisseApp : Application(), Configuration.Provider {
    // WorkManager's settings when it starts on demand (hosts that create no content provider).
    override val workManagerConfiguration get() = Configuration.Builder().build()

    lateinit var repo: Repo
        private set
    lateinit var updater: Updater
        private set

    override fun onCreate() {
        super.onCreate()
        repo = Repo(this, "")
        repo.start()
        updater = Updater(this) { repo }
        updater.start()
        // Envoi périodique (15 min), uniquement avec le réseau ; une tâche déjà planifiée est gardée.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "envoi-ventes",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }
}
