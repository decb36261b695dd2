/*
 * Starts the app's Compose UI: on creation the activity sets its content to AppRoot inside a
 * MaterialTheme.
 */
package kr.prinevia.keenhear.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppRoot() } }
    }
}
