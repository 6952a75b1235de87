/*
 * Robolectric base for the app's tests. Before each test it starts a FleetApiServer and publishes
 * that server's URL in the fleet.api.url system property, so activities launched afterwards talk
 * to it. After each test it stops the server and clears state held in static fields. The helpers
 * launch activities, type into and tap views by id, read the latest toast or started intent, and
 * run the main looper while background threads finish. login() drives the real login screen and
 * hands back whatever screen it opened.
 */
package com.tormetra.fleet

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.room.RoomDatabase
import com.tormetra.fleet.data.AppDatabase
import com.tormetra.fleet.data.FleetDatabase
import com.tormetra.fleet.stubs.FleetApiServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Shared by the tests: the API replacement, logging in, and running the main looper. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * This is set anew in startServer before every test, and stopServer relies on it being set.
     */
    lateinit var server: FleetApiServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = FleetApiServer().start()
        // The property must be set before any activity is launched. FleetApiServer first binds
        // port 0, so each test's server gets its own free port.
        System.setProperty("fleet.api.url", server.url)
    }

    @After
    fun stopServer() {
        server.stop()
        // The database singletons and FileProvider's paths outlive a test under Robolectric, while
        // its files do not.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Reflection reaches each database class's private static INSTANCE field. The nullable
        // cast covers a test that never opened that database; an open one is closed before the
        // field is cleared.
        for (db in listOf(AppDatabase::class.java, FleetDatabase::class.java)) {
            val field = db.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as RoomDatabase?)?.close()
            field.set(null, null)
        }
    }

    /** Runs the main looper while Room and network threads work, until [done] or 10 s. */
    fun idleUntil(done: () -> Boolean) {
        // A timeout does not fail the test here. The loop just returns, and the caller's next
        // assertion reports the failure.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling first runs any results that background threads have posted to the main
            // thread, and only then is done() checked. The 10 ms sleep lets those threads make
            // progress between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // setup() takes the activity through create, start and resume. The idle then runs anything
        // those callbacks posted to the main looper.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Robolectric removes the intent as it returns it, so a second call gives the next started
     * activity, or null if there is none.
     */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Logs in through the login screen and answers the screen it opened. */
    fun login(email: String = "driver@tormetra.test", password: String = "secret1"): Intent? {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.email, email)
        type(login, R.id.password, password)
        click(login, R.id.loginBtn)
        // A finishing login screen means success, and a toast means failure. On failure no
        // activity was started, so the method returns null.
        idleUntil { login.isFinishing || toast() != null }
        return started(login)
    }
}
