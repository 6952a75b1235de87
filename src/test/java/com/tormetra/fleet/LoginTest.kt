package com.tormetra.fleet

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun launcherOpensLoginScreen() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = launch(LoginActivity::class.java, intent)
        listOf(R.id.email, R.id.password, R.id.loginBtn).forEach { assert(login.findViewById<android.view.View>(it) != null) }
    }

    @Test
    fun onlineLoginOpensMainAndRemembersEmail() {
        assertEquals(MainActivity::class.java.name, login()!!.component!!.className)
        assertEquals("driver@tormetra.test", launch(LoginActivity::class.java).findViewById<EditText>(R.id.email).text.toString())
    }

    @Test
    fun wrongPasswordShowsLoginFailed() {
        assertNull(login(password = "wrong"))
        assertEquals("Login failed", toast())
    }
}
