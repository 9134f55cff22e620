package com.torralix.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.torralix.app.ui.main.MainActivity
import com.torralix.app.ui.common.BzSession
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Base of the tests: the app runs as Android starts it (Robolectric creates TorraLixApplication
 * from the manifest) against the stub server of stubs/, whose state is reset before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetServer() {
        admin("reset", JSONObject())
        setInternet(true)
        // Android creates the manifest's providers at process start, Robolectric does not: Firebase's runs here.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
    }

    /** The host's network: validated internet or none. */
    fun setInternet(validated: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper until [condition] holds, while the app's requests reach the stub. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Calls the stub server directly, as another client would (its test hooks, or a second login). */
    fun call(path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val connection = URL("https://arena.example/$path").openConnection() as HttpURLConnection
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to JSONObject(stream.bufferedReader().readText())
    }

    fun admin(action: String, body: JSONObject) = call("__admin/$action", body).second

    /** Signs in as the seeded player through the API and stores the session as the sign-in screen does. */
    fun signIn(login: String = "demo", password: String = "demo1234"): String {
        val reply = call("api/mobile_auth.php", JSONObject().put("action", "login").put("login", login).put("password", password)).second
        val token = reply.getString("token")
        BzSession.save(app, token)
        BzSession.cacheUser(app, reply.getJSONObject("user"))
        return token
    }

    /** Signed in as the seeded player, with notifications allowed, MainActivity started and loaded. */
    fun mainSignedIn(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return launch(MainActivity::class.java, intent)
    }

    /** Selects a bottom tab as a tap does and returns its fragment. */
    fun tab(main: MainActivity, itemId: Int): Fragment {
        main.openTab(itemId)
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag("main-tab-$itemId")!!
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The started activity's intent that Android would run next. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun hasText(activity: Activity, text: String) = texts(activity.window.decorView).any { it.contains(text) }

    fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    /** Taps the view under [root] that reads [text], or the nearest parent that takes the tap. */
    fun click(root: View, text: String) {
        val view = find(root) { it is TextView && it.text.toString() == text }
        assertTrue("no view reads $text", view != null)
        var current: View? = view
        while (current != null && !current.hasOnClickListeners()) current = current.parent as? View
        (current ?: view!!).performClick()
    }

    fun find(root: View, predicate: (View) -> Boolean): View? {
        if (predicate(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), predicate)?.let { return it }
        return null
    }
}
