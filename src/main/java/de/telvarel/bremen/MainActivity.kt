/*
 * Hosts the Compose UI, building a Vault from the application context and showing LigaScreen
 * inside LigaTheme. A counter in Compose state is passed to LigaScreen and changes whenever a
 * later intent asks to open pending results.
 */
package de.telvarel.bremen

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    // Bumped each time a notification asks to open the pending results
    private var notificationOpen by mutableIntStateOf(0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Counting instead of setting a flag gives every request a new value, even repeated ones.
        if (intent.getBooleanExtra("open_pending_results", false)) notificationOpen++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0xFF0D0912.toInt()),
            navigationBarStyle = SystemBarStyle.dark(0xFF0D0912.toInt())
        )
        val vault = Vault(applicationContext)
        setContent { LigaTheme { LigaScreen(vault, notificationOpen) } }
    }
}
