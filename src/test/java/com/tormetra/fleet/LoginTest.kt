/*
 * Tests the launcher entry, online login, the offline fallback and how the stored password hash is
 * handled. The offline cases stop the server, so login must be decided from what the app stored in
 * SharedPreferences. One test writes the "auth" preferences by hand and calls
 * AttendanceRepository.login directly.
 */
package com.tormetra.fleet

import android.content.Context
import android.widget.EditText
import com.tormetra.fleet.data.AttendanceRepository
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun launcherOpensLoginScreen() {
        // The launch intent is resolved from the manifest's launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = launch(LoginActivity::class.java, intent)
        listOf(R.id.email, R.id.password, R.id.loginBtn).forEach { assertNotNull(login.findViewById(it)) }
    }

    @Test
    fun onlineLoginOpensMainAndRemembersEmail() {
        assertEquals(MainActivity::class.java.name, login()!!.component!!.className)
        assertEquals("driver@tormetra.test", launch(LoginActivity::class.java).findViewById<EditText>(R.id.email).text.toString())
    }

    @Test
    fun offlineLoginUsesStoredCredentials() {
        // The first, online login stores the credentials, and the second one, made after stop(),
        // must be accepted from them.
        login()
        server.stop()
        assertEquals(MainActivity::class.java.name, login()!!.component!!.className)
        assertNull(login(password = "other"))
        assertEquals("Login failed", toast())
    }

    @Test
    fun offlinePasswordCheckUpgradesLegacyHashAndExpires() = runBlocking {
        server.stop()
        val email = "driver@tormetra.test"
        // The legacy form is a lowercase-hex SHA-256 of the password followed by the email.
        val legacy = MessageDigest.getInstance("SHA-256").digest("secret1$email".toByteArray()).joinToString("") { "%02x".format(it) }
        val prefs = app.getSharedPreferences("auth", Context.MODE_PRIVATE)
        // token_time is set to now, so the stored login counts as fresh.
        prefs.edit().putString("email", email).putString("pass_hash", legacy).putString("token", "t")
            .putLong("token_time", System.currentTimeMillis()).commit()
        assertFalse(AttendanceRepository(app).login(email, "wrong"))
        assertTrue(AttendanceRepository(app).login(email, "secret1"))
        // A successful check rewrites the stored hash in a form starting with pbkdf2$, and the
        // next login must pass against that form.
        assertTrue(prefs.getString("pass_hash", "")!!.startsWith("pbkdf2$"))
        assertTrue(AttendanceRepository(app).login(email, "secret1"))
        // Moving token_time back 8 days makes the same correct password fail offline.
        prefs.edit().putLong("token_time", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit()
        assertFalse(AttendanceRepository(app).login(email, "secret1"))
    }

    @Test
    fun wrongPasswordShowsLoginFailed() {
        // The server answers 401 to a wrong password, so no screen opens.
        assertNull(login(password = "wrong"))
        assertEquals("Login failed", toast())
    }
}
