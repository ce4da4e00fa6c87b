/*
 * Base of the Robolectric tests that use the app as a person would: the API stub is reset before
 * each test (the app's Config reads the stub's URL from luups.apiBaseUrl, set before the app is
 * created), the device reports a validated network, MainActivity is launched through the manifest,
 * and the model's suspend calls run on its main-thread scope while Robolectric's looper is idled.
 */
package app.creator.luups.testing

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.creator.luups.AppModel
import app.creator.luups.LuupsApplication
import app.creator.luups.MainActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
abstract class LuupsAppTest {
    /**
     * Once the compose rule has finished, runs what is still queued on the main looper before
     * Robolectric empties it for the next test. Compose's UI dispatcher, one per JVM, posts its
     * wake-up only once (it also applies snapshot writes made outside composition); if that post
     * were dropped, it would never run again and a later test class would never get idle.
     */
    @get:Rule(order = 0)
    val drainMainLooper = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** The stub's state for this test (see the seed format at the top of stubs/api_stub.py). */
    protected open val seed: String = "{}"

    protected val context: Application get() = ApplicationProvider.getApplicationContext()
    protected val model: AppModel get() = LuupsApplication.model(context)

    @Before
    fun resetStubAndNetwork() {
        ApiStub.reset(seed)
        setNetwork(true)
    }

    /** Makes the device's active network validated (online) or drops it (offline). */
    protected fun setNetwork(online: Boolean) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(network, caps)
    }

    /** The system reports the network lost or back, as Connectivity listens for it. */
    protected fun network(online: Boolean) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        setNetwork(online)
        shadowOf(manager).networkCallbacks.forEach {
            if (online) it.onAvailable(manager.activeNetwork!!) else it.onLost(manager.activeNetwork!!)
        }
        compose.waitForIdle()
    }

    /** Launches the app as the launcher would and lets the first frames settle. */
    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /** Runs [block] on the model's main-thread scope, idling the looper until it returns. */
    protected fun <T> onModel(timeoutMs: Long = 20_000, block: suspend AppModel.() -> T): T {
        val job = model.scope.async { model.block() }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "model call timed out" }
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    /** Lets the app's main-thread work (replies from the stub, state changes) run until [done] holds. */
    protected fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Signs in through the model with the code the stub logged, and finishes profile setup as [name]. */
    protected fun signIn(email: String = "ada@example.com", name: String = "Ada Lovelace") {
        check(onModel { requestFeedLoginCode(email) } == null) { "code request failed" }
        check(onModel { verifyFeedLogin(email, ApiStub.lastCode(email)!!) }) { "sign-in failed" }
        onModel { updateFeedProfile(name, null, null) }
        model.profileSetupComplete = true
    }

    /** Waits until some node shows [text] (substring), letting network calls and frames run. */
    protected fun waitForText(text: String, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    companion object {
        /** Starts the stub before the first app of the run is created, so Config sees its URL. */
        @JvmStatic
        @BeforeClass
        fun startStub() {
            ApiStub.baseUrl
        }
    }
}
