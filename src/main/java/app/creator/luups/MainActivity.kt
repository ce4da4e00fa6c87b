/*
 * Starts the app's Compose UI by getting the model from LuupsApplication, starting it, then
 * showing RootView inside LuupsTheme.
 *
 * Chooses the top-level screen from the shared AppModel and layers navigation, a tab bar and a
 * receipt sheet on top of it. RootView picks onboarding, profile setup or the main tabs from the
 * model's login and profile state, and a timed splash overlay fades out above that choice.
 * MainTabView hosts a navigation graph that starts on the tab container and opens detail screens
 * by route with one string argument. TabContainer keeps the selected tab index locally and swaps
 * the body content. It passes the same controller down, so any tab can open detail routes, and
 * every screen reads and writes the one model instance.
 */
package app.creator.luups

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsTheme
import app.creator.luups.ui.screens.FeedView
import app.creator.luups.ui.screens.MyFeedMediaView
import app.creator.luups.ui.screens.MyFeedView
import app.creator.luups.ui.screens.OnboardingLoginView
import app.creator.luups.ui.screens.ProfileSetupView
import app.creator.luups.ui.screens.ProjectDetailView
import app.creator.luups.ui.screens.ProjectListView
import app.creator.luups.ui.screens.QueueView
import app.creator.luups.ui.screens.ReceiptView
import app.creator.luups.ui.screens.ScannerView
import app.creator.luups.ui.screens.SettingsView
import app.creator.luups.ui.screens.SplashView
import app.creator.luups.ui.screens.UploadFormView
import kotlinx.coroutines.delay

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

/**
 * The root view: onboarding → profile setup → the tab container
 * (Luups / Me / Activity / Settings), with a splash overlay that fades out.
 */
@Composable
fun RootView(model: AppModel) {
    // rememberSaveable keeps this flag across configuration changes, so once the splash has been
    // dismissed a rotation does not bring it back.
    var splash by rememberSaveable { mutableStateOf(true) }
    val owner = LocalLifecycleOwner.current
    // Foreground gate: the model is active only while the lifecycle owner is resumed.
    LaunchedEffect(owner) {
        val observer = object : DefaultLifecycleObserver {
            override fun onResume(o: LifecycleOwner) { model.isActive = true }
            override fun onPause(o: LifecycleOwner) { model.isActive = false }
        }
        // Adding an observer to a lifecycle that is already resumed replays the catch-up events,
        // so model.isActive becomes true at once rather than waiting for the next resume.
        owner.lifecycle.addObserver(observer)
    }

    Box {
        // Order matters here: the email check comes first, so a user without an email always sees
        // onboarding even if the profile flag is set. The tabs appear only when both checks pass.
        when {
            model.feedUserEmail == null -> OnboardingLoginView(model)
            !model.profileSetupCompleteState -> ProfileSetupView(model)
            else -> MainTabView(model)
        }

        // Because it is drawn after the when inside the Box, the splash sits on top of the chosen
        // screen, which is already composed underneath when the fade ends.
        AnimatedVisibility(visible = splash, exit = fadeOut()) {
            SplashView()
        }
    }

    // Keyed on Unit, this timer runs once per entry into composition. After 1,100 ms the flag
    // turns false and AnimatedVisibility plays the fade-out. After recreation the saved flag is
    // already false, so setting it again changes nothing.
    LaunchedEffect(Unit) {
        delay(1_100)
        splash = false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTabView(model: AppModel) {
    // The controller is created here and handed to every destination, so all screens in this graph
    // push and pop on the same back stack.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "tabs") {
        composable("tabs") {
            TabContainer(model, nav)
        }
        composable("scanner") {
            ScannerView(model, nav)
        }
        // A missing path argument becomes an empty string through orEmpty, so the screen always
        // gets a non-null ref. For example, the route "project/abc" yields ref "abc"; the other
        // routes below work the same way.
        composable("project/{ref}") { entry ->
            ProjectDetailView(model, nav, entry.arguments?.getString("ref").orEmpty())
        }
        composable("feed/{ref}") { entry ->
            FeedView(model, nav, entry.arguments?.getString("ref").orEmpty())
        }
        composable("upload/{ref}") { entry ->
            UploadFormView(model, nav, entry.arguments?.getString("ref").orEmpty())
        }
        // This route names its argument slug rather than ref, so the key given to getString must
        // match this placeholder.
        composable("myfeed/{slug}") { entry ->
            MyFeedMediaView(model, nav, entry.arguments?.getString("slug").orEmpty())
        }
    }

    // A just-queued receipt is presented as a sheet over whichever tab is active.
    val receipt = model.lastCompletedReceipt
    // Both dismissing the sheet and the ReceiptView callback clear lastCompletedReceipt, and that
    // null is what removes the sheet on the next recomposition.
    if (receipt != null) {
        ModalBottomSheet(onDismissRequest = { model.lastCompletedReceipt = null }) {
            ReceiptView(model, receipt) { model.lastCompletedReceipt = null }
        }
    }
}

@Composable
private fun TabContainer(model: AppModel, nav: NavHostController) {
    // Index 0 is the Luups tab. The index is saved across rotation, but it lives only in this
    // composable and is not part of the navigation back stack.
    var selected by rememberSaveable { mutableIntStateOf(0) }

    // Rebuild the tab list whenever the queue count changes so the Activity badge stays current.
    val tabs = remember(model.pendingCount) {
        listOf(
            TabSpec("Luups", { Icon(Icons.Default.Movie, null) }),
            TabSpec("Me", { Icon(Icons.Default.Person, null) }),
            TabSpec(
                "Activity",
                {
                    BadgedBox(
                        badge = {
                            if (model.pendingCount > 0) {
                                // The badge is drawn only for a positive count, so at zero the
                                // plain icon shows. With pendingCount 3 the badge reads "3".
                                Badge { Text(model.pendingCount.toString()) }
                            }
                        },
                    ) {
                        Icon(Icons.Default.FileUpload, null)
                    }
                },
            ),
            TabSpec("Settings", { Icon(Icons.Default.Settings, null) }),
        )
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = LuupsColors.surface) {
                // The list index doubles as the tab identifier, so the order of this list must
                // match the branches of the when below.
                tabs.forEachIndexed { index, spec ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { selected = index },
                        // The tab glyphs read as secondary: muted by default, accent-tinted when selected.
                        icon = spec.icon,
                        label = { Text(spec.title) },
                        colors = NavigationBarItemDefaults.colors(
                            indicatorColor = LuupsColors.background,
                            selectedIconColor = LuupsColors.accent,
                            selectedTextColor = LuupsColors.accent,
                            unselectedIconColor = LuupsColors.muted,
                            unselectedTextColor = LuupsColors.muted,
                        ),
                    )
                }
            }
        },
        containerColor = LuupsColors.background,
    ) { inner ->
        Box(Modifier.padding(inner)) {
            // Any index other than 0, 1 or 2 falls through to SettingsView, so index 3 (Settings)
            // lands there.
            when (selected) {
                0 -> ProjectListView(model, nav)
                1 -> MyFeedView(model, nav)
                2 -> QueueView(model, nav)
                else -> SettingsView(model, nav)
            }
        }
    }
}
