package ci.digitera.thyrka.caisse

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Tâche périodique : vérifie les mises à jour, puis envoie les ventes du Repo.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as CaisseApp
        val repo = app.repo
        // Un échec de la vérification n'empêche pas l'envoi.
        runCatching { app.updater.check() }
        // L'installation ne part que si la caisse n'est pas à l'écran.
        if (!app.updater.foreground) app.updater.installIfCalm(false)
        if (!repo.enrolled) return Result.success()
        return if (repo.syncNow()) Result.success() else Result.retry()
    }
}
