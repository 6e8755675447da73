/*
 * Robolectric tests that drive SshActivity only through its views and check what it shows, stores
 * and starts. Helpers fill the four connection inputs, click buttons, confirm dialogs and pick
 * spinner entries; each helper that triggers work runs the main looper so the activity's posted
 * updates land before the next assertion. Connection tests log in to a local TestSshServer that
 * connect creates lazily and stopServer closes. The tests check output text, spinner entries, the
 * execute button's enabled state, the saved profile JSON in SharedPreferences, the known_hosts
 * file and the extras sent to TerminalActivity.
 */
package com.example.androidsshclient

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SshActivityTest {

    /**
     * Created by the first connect in a test and reused by later ones, so every connect in a test
     * reaches the same port and host key; it stays null in tests that never connect.
     */
    private var server: TestSshServer? = null

    @After
    fun stopServer() {
        // Skipped when the test never connected.
        server?.close()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist before any helper touches them.
     */
    private fun start(): Activity = Robolectric.buildActivity(SshActivity::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only sets text and clicks nothing, so an empty string lets a test check the activity's own
     * fallback, such as port 22.
     */
    private fun Activity.fill(host: String, port: String, user: String, password: String) {
        findViewById<EditText>(R.id.hostInput).setText(host)
        findViewById<EditText>(R.id.portInput).setText(port)
        findViewById<EditText>(R.id.usernameInput).setText(user)
        findViewById<EditText>(R.id.passwordInput).setText(password)
    }

    private fun Activity.click(id: Int) {
        findViewById<Button>(id).performClick()
        // Runs the main looper so dialogs, output lines and spinner refreshes that the click
        // posted are in place before the caller looks.
        idle()
    }

    private fun Activity.saveProfile(name: String) {
        click(R.id.saveProfileButton)
        // Expects the save button to open its dialog within the click; the latest dialog is then
        // the one this call opened.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Overwrites the suggested user@host name with the given one.
        dialog.findViewById<EditText>(R.id.profileNameInput).setText(name)
        dialog.confirm()
    }

    private fun AlertDialog.confirm() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun Activity.spinnerNames(): List<String> {
        val spinner = findViewById<Spinner>(R.id.profilesSpinner)
        // Reads every adapter entry, including the placeholder at position 0.
        return (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
    }

    /**
     * Logs in with the server's user and, unless overridden, its password. The click only starts
     * the attempt, so callers wait for the result with waitForOutput.
     */
    private fun Activity.connect(password: String = TestSshServer.PASSWORD): Activity {
        // Starts the server on first use and stores it in the field, so stopServer can close it.
        val server = server ?: TestSshServer().also { server = it }
        fill("127.0.0.1", server.port.toString(), TestSshServer.USER, password)
        click(R.id.connectButton)
        return this
    }

    /**
     * Polls for up to 20 seconds and matches a substring, so the expected text can sit anywhere in
     * the output.
     */
    private fun Activity.waitForOutput(line: String) = waitFor(line) { text(R.id.outputText) }

    private fun Activity.select(position: Int) {
        // A spinner does not report re-selecting its current item, so tests select another
        // position first to make the activity load a profile.
        findViewById<Spinner>(R.id.profilesSpinner).setSelection(position)
        idle()
    }

    @Test
    fun launcherStartsSshActivity() {
        val context = RuntimeEnvironment.getApplication()
        // Resolves the launcher activity from the manifest instead of naming SshActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Class.forName returns Class<*>, which buildActivity cannot take without this cast.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        assertTrue(activity is SshActivity)
        assertEquals(listOf("New Profile"), activity.spinnerNames())
        // Before any connection only the placeholder entry exists and execute is disabled.
        assertFalse(activity.findViewById<Button>(R.id.executeButton).isEnabled)
    }

    @Test
    fun saveProfileSuggestsUserAtHostAndStoresIt() {
        val activity = start()
        // The port is left blank; the stored JSON below shows it saved as 22.
        activity.fill("example.org", "", "pi", "pw")
        activity.click(R.id.saveProfileButton)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("pi@example.org", dialog.findViewById<EditText>(R.id.profileNameInput).text.toString())
        dialog.confirm()

        assertEquals(listOf("New Profile", "pi@example.org"), activity.spinnerNames())
        assertEquals(1, activity.findViewById<Spinner>(R.id.profilesSpinner).selectedItemPosition)
        // Compares the whole JSON string, so the field order and the numeric port are part of what
        // is expected.
        val stored = activity.getSharedPreferences("ssh_profiles", Context.MODE_PRIVATE).getString("profiles", null)
        assertEquals(
            """[{"name":"pi@example.org","host":"example.org","port":22,"username":"pi","password":"pw"}]""",
            stored
        )
        // The saved profile becomes the selected entry, at position 1 after the placeholder.
        assertTrue(activity.text(R.id.outputText).contains("Profile 'pi@example.org' saved"))
    }

    @Test
    fun saveReplacesSameNameAtTheEndAndIgnoresEmptyName() {
        val activity = start()
        // Trace: "first" and "second" are saved with a:2201. Saving "first" again with b:2202
        // drops the old "first" and appends the new one, giving [second, first]. The empty name
        // adds nothing.
        activity.fill("a", "2201", "u", "p")
        activity.saveProfile("first")
        activity.saveProfile("second")
        activity.fill("b", "2202", "u", "p")
        activity.saveProfile("first")
        activity.saveProfile("")
        assertEquals(listOf("New Profile", "second", "first"), activity.spinnerNames())
        // Selecting 1 and then 2 makes the activity load "first", whose fields prove the newer
        // data replaced the older.
        activity.select(1)
        activity.select(2)
        assertEquals("b:2202", activity.text(R.id.hostInput) + ":" + activity.text(R.id.portInput))
    }

    @Test
    fun choosingAProfileFillsTheFields() {
        val activity = start()
        activity.fill("example.org", "2222", "pi", "pw")
        activity.saveProfile("home")
        // Clears the inputs, so the values asserted below can only come from the profile.
        activity.fill("", "", "", "")
        activity.select(0)
        activity.select(1)
        val fields = listOf(R.id.hostInput, R.id.portInput, R.id.usernameInput, R.id.passwordInput)
        assertEquals(listOf("example.org", "2222", "pi", "pw"), fields.map { activity.text(it) })
        assertTrue(activity.text(R.id.outputText).endsWith("Loaded profile: home"))
    }

    @Test
    fun deleteAsksThenRemovesTheProfile() {
        val activity = start()
        activity.fill("example.org", "", "pi", "pw")
        activity.saveProfile("home")
        activity.click(R.id.deleteProfileButton)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The confirmation dialog quotes the profile name.
        assertEquals("Delete profile 'home'?", shadowOf(dialog).message.toString())
        dialog.confirm()
        assertEquals(listOf("New Profile"), activity.spinnerNames())
        // After deletion the spinner falls back to the placeholder.
        assertEquals(0, activity.findViewById<Spinner>(R.id.profilesSpinner).selectedItemPosition)
        assertTrue(activity.text(R.id.outputText).endsWith("Profile 'home' deleted"))
    }

    @Test
    fun savedProfilesAreListedOnANewStart() {
        val first = start()
        first.fill("example.org", "", "pi", "pw")
        first.saveProfile("home")
        // A second activity in the same test reads the profile the first one wrote to preferences.
        assertEquals(listOf("New Profile", "home"), start().spinnerNames())
    }

    @Test
    fun connectLogsInAndEnablesExecute() {
        // The controller is kept so the test can destroy the activity later.
        val controller = Robolectric.buildActivity(SshActivity::class.java).setup()
        val activity = controller.get().connect()
        activity.waitForOutput("Connected successfully!")
        val connecting = "Connecting to 127.0.0.1:${server!!.port}..."
        // Output starts with the connecting line, so the success line comes after it.
        assertTrue(activity.text(R.id.outputText).startsWith("$connecting\n"))
        assertTrue(activity.findViewById<Button>(R.id.executeButton).isEnabled)

        // A new connect closes the session before it, and leaving the screen closes the last one.
        activity.connect().waitForOutput("successfully!\n$connecting\nConnected successfully!")
        // One session left means the earlier session was closed, not merely abandoned.
        server!!.waitForSessions(1)
        controller.destroy()
        server!!.waitForSessions(0)
    }

    @Test
    fun connectNeedsAllFieldsAndReportsAFailedLogin() {
        // An empty password is rejected before any network attempt, and the message replaces the
        // whole output.
        val activity = start().connect(password = "")
        assertEquals("Please fill all fields", activity.text(R.id.outputText))
        activity.connect(password = "wrong")
        // Only the prefix of the failure message is fixed; the rest comes from the SSH library.
        activity.waitForOutput("Connection failed: Auth ")
        // A failed login leaves execute disabled.
        assertFalse(activity.findViewById<Button>(R.id.executeButton).isEnabled)
    }

    @Test
    fun hostKeyIsRememberedAndAChangedKeyIsRefused() {
        start().connect().waitForOutput("Connected successfully!")
        val knownHosts = File(RuntimeEnvironment.getApplication().filesDir, "known_hosts").readText()
        // The first login records the key under the "[host]:port" form used when the port is not
        // 22.
        assertTrue(knownHosts.startsWith("[127.0.0.1]:${server!!.port} "))

        // The next connection gets a new key on the same port, so the stored entry no longer
        // matches.
        server!!.changeHostKey()
        // A fresh activity in the same test reuses the server field and therefore the same port.
        val again = start().connect()
        again.waitForOutput("Connection failed: HostKey has been changed")
        assertFalse(again.text(R.id.outputText).contains("Connected successfully!"))
        // A refused key leaves known_hosts unchanged.
        assertEquals(knownHosts, File(again.filesDir, "known_hosts").readText())
    }

    @Test
    fun executeListsTheRemoteDirectory() {
        val activity = start().connect()
        activity.waitForOutput("Connected successfully!")
        activity.click(R.id.executeButton)
        // Waits for the completion line before reading the output, so the whole listing is
        // present.
        activity.waitForOutput("Command completed")
        val output = activity.text(R.id.outputText)
        // The execute button runs ls -la, and its listing follows the "Output:" line.
        assertTrue(output.contains("Executing: ls -la\nOutput:\ntotal "))
        // Expects a pom.xml in the directory where the remote command runs.
        assertTrue(output.contains(" pom.xml\n"))
        assertFalse(output.contains("Error:"))
    }

    @Test
    fun terminalOpensWithTheSelectedProfileOrTheTypedFields() {
        val activity = start()
        activity.fill("example.org", "2222", "pi", "pw")
        activity.saveProfile("home")
        // The typed fields differ from the saved profile, so the extras show which source was
        // used.
        activity.fill("typed.org", "", "me", "secret")
        activity.click(R.id.terminalButton)
        val fromProfile = shadowOf(activity).nextStartedActivity
        assertEquals(TerminalActivity::class.java.name, fromProfile.component!!.className)
        // While the profile is selected its values win over the typed fields.
        assertEquals(listOf("home", "example.org", 2222, "pi", "pw"), extras(fromProfile))

        // With the placeholder selected, the typed fields are sent under the name "Temp Terminal",
        // and the blank port becomes 22.
        activity.select(0)
        activity.click(R.id.terminalButton)
        assertEquals(listOf("Temp Terminal", "typed.org", 22, "me", "secret"), extras(shadowOf(activity).nextStartedActivity))
    }

    private fun extras(intent: Intent) =
        listOf("profile_name", "host", "port", "username", "password").map { intent.extras!!.get(it) }
}
