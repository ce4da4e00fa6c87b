/*
 * Starts the app's Compose UI by getting the model from LuupsApplication, starting it, then
 * showing RootView inside LuupsTheme.
 */
package app.creator.luups

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.creator.luups.ui.components.LuupsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Created + started before setContent, so the model is running before the first composition.
        val model = LuupsApplication.model(this)
        model.start()
        setContent {
            LuupsTheme {
                // RootView gets the model instance started above, so the first composition reads a
                // running model.
                RootView(model)
            }
        }
    }
}
