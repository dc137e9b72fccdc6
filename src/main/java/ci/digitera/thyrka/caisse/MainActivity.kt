package ci.digitera.thyrka.caisse

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ci.digitera.thyrka.caisse.ui.CaisseApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // L'écran reste allumé et les captures d'écran sont interdites.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent { CaisseApp() }
    }

    /**
     * Indique à l'Updater si la caisse est à l'écran.
     */
    override fun onStart() {
        super.onStart()
        (application as CaisseApp).updater.foreground = true
    }

    override fun onStop() {
        super.onStop()
        (application as CaisseApp).updater.foreground = false
    }
}
