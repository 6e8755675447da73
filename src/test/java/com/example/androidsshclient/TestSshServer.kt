package com.example.androidsshclient

import android.os.Looper
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InteractiveProcessShellFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.robolectric.Shadows.shadowOf

/** The SSH server the tests talk to: Apache MINA SSHD on 127.0.0.1, password login, real /bin/sh. */
class TestSshServer : AutoCloseable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        shellFactory = InteractiveProcessShellFactory.INSTANCE
        commandFactory = CommandFactory { channel, command ->
            ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)
        }
        start()
    }

    val port: Int get() = server.port

    /** The connections that follow are shown a newly generated host key. */
    fun changeHostKey() {
        server.keyPairProvider = SimpleGeneratorHostKeyProvider()
    }

    /** Runs the main looper until the server holds [count] open sessions. */
    fun waitForSessions(count: Int) = waitFor("[$count]") { "[${server.activeSessions.size}]" }

    override fun close() = server.stop(true)

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"
    }
}

/** Runs the main looper, where the app posts its output. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [shown] holds [text]; fails with what is shown. */
fun waitFor(text: String, shown: () -> String) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!shown().contains(text)) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("no \"$text\" in:\n${shown()}")
        Thread.sleep(20)
        idle()
    }
}
