/*
 * Robolectric tests that open TerminalActivity with an Intent holding host, port, username and
 * password for a local TestSshServer, then read the terminal view as it fills. Each test gets its
 * own server, closed afterwards. A helper waits for the connected line before the test sends
 * commands through the input field, the send button, the keyboard's done action and the arrow
 * keys. The tests check login failures, host key checks, command echo, history stepping, the
 * control-key buttons, disconnecting and clearing.
 */
package com.example.androidsshclient

import android.content.Intent
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TerminalActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own server and port.
     */
    private val server = TestSshServer()

    @After
    fun stopServer() {
        server.close()
    }

    /**
     * No profile_name extra is passed; setup() creates the activity, which starts connecting at
     * once.
     */
    private fun open(password: String = TestSshServer.PASSWORD): ActivityController<TerminalActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), TerminalActivity::class.java)
            .putExtra("host", "127.0.0.1")
            .putExtra("port", server.port)
            .putExtra("username", TestSshServer.USER)
            .putExtra("password", password)
        return Robolectric.buildActivity(TerminalActivity::class.java, intent).setup()
    }

    /**
     * Waiting for this line ensures the shell is open before commands are sent.
     */
    private fun connected(): TerminalActivity = open().get().also { it.waitForTerminal("Connected to SSH terminal\n") }

    private fun TerminalActivity.terminal() = findViewById<TextView>(R.id.terminalView).text.toString()

    private fun TerminalActivity.input() = findViewById<EditText>(R.id.inputEditText)

    private fun TerminalActivity.waitForTerminal(text: String) = waitFor(text) { terminal() }

    private fun TerminalActivity.send(command: String) {
        // Clicks without running the looper; callers wait with waitForTerminal.
        input().setText(command)
        findViewById<Button>(R.id.sendButton).performClick()
    }

    private fun TerminalActivity.key(keyCode: Int): String {
        // Sends only a key-down event and returns the input text after the activity handles it.
        input().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        return input().text.toString()
    }

    @Test
    fun shellConnectsAndShowsItsOutput() {
        val activity = connected()
        assertTrue(activity.terminal().startsWith("Connecting to 127.0.0.1:${server.port}...\n"))
        // printf emits a bold escape sequence and a CRLF between and after the letters; "\nab\n"
        // expects the view to drop both the escape and the carriage return.
        activity.send("printf 'a\\033[1mb\\r\\n'")
        activity.waitForTerminal("\nab\n")
    }

    @Test
    fun missingConnectionDataClosesWithAToast() {
        val controller = open(password = "")
        // An empty password ends the activity with a toast instead of a connection attempt.
        assertEquals("Invalid connection data", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
        // Destroys the finishing activity so it does not outlive the test.
        controller.destroy()
    }

    @Test
    fun wrongPasswordShowsTheFailure() {
        open(password = "wrong").get().waitForTerminal("Connection failed: Auth ")
    }

    @Test
    fun hostKeyIsRememberedAndAChangedKeyIsRefused() {
        // Starts from an existing empty known_hosts file, so the first connect must add the key to
        // it.
        File(RuntimeEnvironment.getApplication().filesDir, "known_hosts").createNewFile()
        connected()
        server.changeHostKey()
        open().get().waitForTerminal("Connection failed: HostKey has been changed")
    }

    @Test
    fun sendButtonAndDoneActionSendTheCommand() {
        val activity = connected()
        activity.send("echo hello")
        // Each sent command is echoed with a "$ " prefix before its output.
        activity.waitForTerminal("$ echo hello\nhello\n")
        // The input is cleared after sending.
        assertEquals("", activity.input().text.toString())

        activity.input().setText("echo done")
        activity.input().onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.waitForTerminal("$ echo done\ndone\n")

        val before = activity.terminal()
        // A whitespace-only command leaves the terminal unchanged after the looper runs.
        activity.send("   ")
        idle()
        assertEquals(before, activity.terminal())
    }

    @Test
    fun upAndDownStepThroughTheHistory() {
        val activity = connected()
        activity.send("echo one")
        // Trace: history is one, two, two. Up gives "echo two", then "echo one", so the repeated
        // command is stored once. Up at the oldest entry stays there. Down returns to "echo two",
        // and a further down empties the input.
        activity.send("echo two")
        activity.send("echo two")
        assertEquals("echo two", activity.key(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("echo one", activity.key(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("echo one", activity.key(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("echo two", activity.key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("", activity.key(KeyEvent.KEYCODE_DPAD_DOWN))
    }

    @Test
    fun ctrlCAndCtrlDAreSentAndExitDisconnects() {
        val activity = connected()
        activity.findViewById<Button>(R.id.ctrlCButton).performClick()
        // Each control button prints its caret form in the terminal.
        activity.waitForTerminal("^C\n")
        activity.findViewById<Button>(R.id.ctrlDButton).performClick()
        activity.waitForTerminal("^D\n")
        // The test server's shell reads a pipe, not a tty: the two bytes stay in its first line.
        activity.send("exit")
        // Only the second exit ends the shell.
        activity.send("exit")
        activity.waitForTerminal("\nDisconnected\n")
        // Zero sessions confirms the client closed its side after the shell ended.
        server.waitForSessions(0)
    }

    @Test
    fun clearEmptiesTheTerminal() {
        val activity = connected()
        activity.findViewById<Button>(R.id.clearButton).performClick()
        idle()
        // Clearing replaces the whole text with one notice line.
        assertEquals("Terminal cleared\n", activity.terminal())
    }
}
