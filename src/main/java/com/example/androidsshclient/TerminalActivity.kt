/*
 * Runs an interactive SSH shell inside one Android screen, using JSch for the connection and a
 * scrolling TextView as the display. onCreate reads the connection data from the intent, looks up
 * the views, wires the buttons and then starts connectToTerminal on an IO coroutine. That
 * coroutine opens the session and a vt100 shell channel, stores the channel's streams in fields,
 * and starts readTerminalOutput, which strips escape codes and appends text until the stream ends.
 * The send and control-key methods write to the shared outputStream only while isConnected is
 * true, and every screen update goes through appendToTerminal so that background threads never
 * touch views directly.
 */
package com.example.androidsshclient

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TerminalActivity : AppCompatActivity() {

    private lateinit var terminalView: TextView
    private lateinit var inputEditText: EditText
    private lateinit var terminalScrollView: ScrollView
    private lateinit var ctrlCButton: Button
    private lateinit var ctrlDButton: Button
    private lateinit var clearButton: Button
    private lateinit var sendButton: Button

    private var session: Session? = null
    private var channel: ChannelShell? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var isConnected = false
    private val jsch = JSch()
    /**
     * Coroutines start on Main, but each connect, read and write is launched with Dispatchers.IO;
     * onDestroy cancels this scope's job.
     */
    private val terminalScope = CoroutineScope(Dispatchers.Main + Job())

    // Command history for keyboard navigation
    private val commandHistory = mutableListOf<String>()
    /**
     * Points into commandHistory and equals its size after each send, one past the newest entry,
     * which means "editing a new line".
     */
    private var historyIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal)

        // Get connection parameters from intent
        val host = intent.getStringExtra("host") ?: ""
        // Falls back to the standard SSH port when the extra is absent.
        val port = intent.getIntExtra("port", 22)
        val username = intent.getStringExtra("username") ?: ""
        val password = intent.getStringExtra("password") ?: ""

        // The views are looked up first, as onDestroy's disconnect() writes to the terminal.
        initViews()
        // Any empty field stops the activity before any network work starts.
        if (host.isEmpty() || username.isEmpty() || password.isEmpty()) {
            showError("Invalid connection data")
            finish()
            return
        }

        setupClickListeners()
        connectToTerminal(host, port, username, password)
    }

    private fun initViews() {
        terminalView = findViewById(R.id.terminalView)
        inputEditText = findViewById(R.id.inputEditText)
        terminalScrollView = findViewById(R.id.terminalScrollView)
        ctrlCButton = findViewById(R.id.ctrlCButton)
        ctrlDButton = findViewById(R.id.ctrlDButton)
        clearButton = findViewById(R.id.clearButton)
        sendButton = findViewById(R.id.sendButton)

        // Configure terminal view
        terminalView.movementMethod = ScrollingMovementMethod()
        terminalView.text = ""

        // Setup keyboard navigation for command history
        inputEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Returning true consumes the arrow key so the EditText does not move its cursor
                // as well.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        showPreviousCommand()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        showNextCommand()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    private fun setupClickListeners() {
        // Send command button
        sendButton.setOnClickListener {
            sendCommand()
        }

        // Send command when Enter is pressed in input
        inputEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendCommand()
                true
            } else false
        }

        // Ctrl+C button
        ctrlCButton.setOnClickListener {
            sendControlC()
        }

        // Ctrl+D button
        ctrlDButton.setOnClickListener {
            sendControlD()
        }

        // Clear button
        clearButton.setOnClickListener {
            clearTerminal()
        }
    }

    private fun connectToTerminal(host: String, port: Int, username: String, password: String) {
        // The session handshake and channel setup block, so they run on an IO thread and report
        // back only through appendToTerminal.
        terminalScope.launch(Dispatchers.IO) {
            try {
                // Show connection progress
                appendToTerminal("Connecting to $host:$port...\n")

                // Create SSH session
                jsch.setKnownHosts(File(filesDir, "known_hosts").absolutePath)
                val session = jsch.getSession(username, host, port)
                // Stored in the field before connecting, because the catch block below sees the
                // field and not this local, and disconnects it on failure.
                this@TerminalActivity.session = session
                session.setPassword(password)
                // A host seen for the first time has its key remembered in SshActivity's known_hosts;
                // a remembered key must match, else the connect fails with "HostKey has been changed".
                val hostKeyName = if (port == 22) host else "[$host]:$port"
                val hostKnown = !jsch.hostKeyRepository.getHostKey(hostKeyName, null).isNullOrEmpty()
                val hostKeyChecking = if (hostKnown) "yes" else "no"
                session.setConfig("StrictHostKeyChecking", hostKeyChecking)
                session.setConfig("PreferredAuthentications", "password")
                session.setConfig("compression.s2c", "none")
                session.setConfig("compression.c2s", "none")

                // Timeout in milliseconds for the TCP connect and handshake, here 30 seconds.
                session.connect(30000)

                // Open shell channel
                channel = session.openChannel("shell") as ChannelShell
                channel?.apply {
                    setPtyType("vt100")
                    // Asks for an 80-column, 24-row terminal; the two zero pixel sizes are left
                    // unset.
                    setPtySize(80, 24, 0, 0)
                    setEnv("TERM", "vt100")
                    setEnv("LANG", "C")
                    connect(5000)
                }

                inputStream = channel?.inputStream
                outputStream = channel?.outputStream
                // Set only after both streams exist, so the send methods never write before the
                // channel is open.
                isConnected = true

                appendToTerminal("Connected to SSH terminal\n")
                appendToTerminal("Type commands in the input field below\n\n")

                // Start reading from the terminal
                launch(Dispatchers.IO) {
                    readTerminalOutput()
                }

            } catch (e: Exception) {
                session?.disconnect()
                appendToTerminal("Connection failed: ${e.message}\n")
            }
        }
    }

    private fun readTerminalOutput() {
        // A reader keeps a UTF-8 character whole when its bytes arrive in two reads.
        val buffer = CharArray(1024)
        val reader = inputStream?.reader()
        try {
            while (isConnected && channel?.isConnected == true) {
                // read blocks until the remote side sends data; a null reader counts as end of
                // stream.
                val charsRead = reader?.read(buffer) ?: -1
                if (charsRead > 0) {
                    val output = String(buffer, 0, charsRead)
                    val cleanedOutput = cleanTerminalOutput(output)
                    appendToTerminal(cleanedOutput)
                } else if (charsRead < 0) {
                    break
                }
            }
        } catch (e: Exception) {
            // Suppresses "Connection lost" when disconnect() already cleared the flag and closed
            // the channel on purpose.
            if (isConnected) {
                appendToTerminal("\nConnection lost\n")
            }
        } finally {
            // Runs on every exit path, so a closed or broken channel always resets isConnected and
            // releases the session.
            disconnect()
        }
    }

    private fun cleanTerminalOutput(output: String): String {
        // Remove ANSI escape sequences and control characters
        return output
            // Remove ANSI color codes
            .replace(Regex("\u001B\\[[?]?[0-9;]*[A-Za-z]"), "")
            // Remove ANSI title sequences
            .replace(Regex("\u001B\\].*?\u0007"), "")
            .replace(Regex("\u0007"), "")
            // Remove backspace characters
            .replace(Regex("\b"), "")
            // Normalize line endings
            .replace("\r\n", "\n")
            .replace("\r", "\n")
    }

    private fun sendCommand() {
        val command = inputEditText.text.toString().trim()
        // Blank input or a closed connection is ignored, and the field keeps its text.
        if (command.isNotEmpty() && isConnected) {
            // Add to history if it differs from the last entry
            if (commandHistory.isEmpty() || commandHistory.last() != command) {
                commandHistory.add(command)
                // Keeps at most 50 entries by dropping the oldest.
                if (commandHistory.size > 50) {
                    commandHistory.removeAt(0)
                }
            }
            historyIndex = commandHistory.size

            // Show the command being sent
            appendToTerminal("$ $command\n")

            // Send the command
            terminalScope.launch(Dispatchers.IO) {
                try {
                    // A newline is appended so the remote shell runs the line; the bytes use
                    // Kotlin's default UTF-8.
                    outputStream?.write("$command\n".toByteArray())
                    outputStream?.flush()
                } catch (e: Exception) {
                    appendToTerminal("Error sending command\n")
                }
            }

            // Cleared at once on the UI thread, while the write may still be pending on the IO
            // thread.
            inputEditText.text.clear()
        }
    }

    private fun showPreviousCommand() {
        if (commandHistory.isNotEmpty()) {
            // Stops at the oldest entry: with history [ls, pwd] and index 2, Up shows pwd (1),
            // then ls (0), and further Ups stay on ls.
            if (historyIndex > 0) {
                historyIndex--
            }
            if (historyIndex >= 0 && historyIndex < commandHistory.size) {
                inputEditText.setText(commandHistory[historyIndex])
                inputEditText.setSelection(inputEditText.text.length)
            }
        }
    }

    private fun showNextCommand() {
        if (commandHistory.isNotEmpty()) {
            // Moving past the newest entry resets the index to size and empties the field: with
            // [ls, pwd] and index 1, Down clears the input.
            if (historyIndex < commandHistory.size - 1) {
                historyIndex++
                inputEditText.setText(commandHistory[historyIndex])
                inputEditText.setSelection(inputEditText.text.length)
            } else {
                historyIndex = commandHistory.size
                inputEditText.text.clear()
            }
        }
    }

    private fun sendControlC() {
        if (isConnected) {
            terminalScope.launch(Dispatchers.IO) {
                try {
                    // Byte 3 is ETX, which a remote terminal in its normal mode turns into an
                    // interrupt for the foreground process.
                    outputStream?.write(3) // Ctrl+C character
                    outputStream?.flush()
                    appendToTerminal("^C\n")
                } catch (e: Exception) {
                    appendToTerminal("Error sending Ctrl+C\n")
                }
            }
        }
    }

    private fun sendControlD() {
        if (isConnected) {
            terminalScope.launch(Dispatchers.IO) {
                try {
                    // Byte 4 is EOT, which a shell reading an empty line takes as end of input and
                    // may exit on.
                    outputStream?.write(4) // Ctrl+D character
                    outputStream?.flush()
                    appendToTerminal("^D\n")
                } catch (e: Exception) {
                    appendToTerminal("Error sending Ctrl+D\n")
                }
            }
        }
    }

    private fun appendToTerminal(text: String) {
        // Callable from any thread; on the UI thread runOnUiThread runs the block at once,
        // otherwise it queues it.
        runOnUiThread {
            val currentText = terminalView.text.toString()
            // The whole existing text is copied and replaced on each call, so output stays in
            // arrival order.
            terminalView.text = currentText + text

            // Auto-scroll to bottom
            terminalScrollView.post {
                terminalScrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    private fun clearTerminal() {
        runOnUiThread {
            terminalView.text = ""
            // Already on the UI thread here, so this append runs directly after the text is
            // emptied.
            appendToTerminal("Terminal cleared\n")
        }
    }

    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun disconnect() {
        // Cleared first so the reader loop ends and its catch does not also report a lost
        // connection.
        isConnected = false
        try {
            channel?.disconnect()
            session?.disconnect()
        } catch (e: Exception) {
            // Ignore
        }
        // Can run twice, from the reader's finally and from onDestroy, and each call appends this
        // line.
        appendToTerminal("\nDisconnected\n")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the channel before the scope is cancelled, so a reader blocked in read gets its
        // stream closed.
        disconnect()
        terminalScope.cancel()
    }
}
