/*
 * Android screen that collects SSH connection fields, keeps named profiles as a JSON array in
 * SharedPreferences, opens a long-lived session, runs a fixed command and starts a terminal screen
 * with the same fields. onCreate points the shared JSch instance at a known_hosts file, binds the
 * views, fills the spinner from the stored profiles and wires the buttons, in that order. Spinner
 * position 0 is a "New Profile" placeholder, so a profile's index in the list is its spinner
 * position minus one. Network work runs on Dispatchers.IO, and every message reaches the screen
 * through appendOutput, which posts to the UI thread. Both connect paths pass through
 * configureHostKeyChecking, which accepts keys only for hosts not yet in the repository.
 */
package com.example.androidsshclient

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.androidsshclient.model.SshProfile
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class SshActivity : AppCompatActivity() {

    private lateinit var hostInput: EditText
    private lateinit var portInput: EditText
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var connectButton: Button
    private lateinit var executeButton: Button
    private lateinit var outputText: TextView
    private lateinit var profilesSpinner: Spinner
    private lateinit var saveProfileButton: Button
    private lateinit var deleteProfileButton: Button
    private lateinit var terminalButton: Button
    
    private lateinit var prefs: SharedPreferences
    /**
     * Shared by connectSsh and executeCommand; its known-hosts repository is set in onCreate, so
     * sessions are only created after that step.
     */
    private val jsch = JSch()
    /**
     * Written only by connectSsh from an IO coroutine and closed in onDestroy; executeCommand
     * opens its own session and never reads this one.
     */
    private var session: Session? = null
    /**
     * Kept in the same order as the adapter entries, shifted by one because the adapter starts
     * with the placeholder.
     */
    private val profiles = mutableListOf<SshProfile>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ssh)

        prefs = getSharedPreferences("ssh_profiles", Context.MODE_PRIVATE)
        // An empty file is created on first run so setKnownHosts always has an existing file to
        // read.
        val knownHostsFile = File(filesDir, "known_hosts")
        if (!knownHostsFile.exists()) {
            knownHostsFile.createNewFile()
        }
        jsch.setKnownHosts(knownHostsFile.absolutePath)
        // initViews must run before loadProfiles, which fills the adapter created there; the
        // lateinit property would otherwise throw.
        initViews()
        loadProfiles()
        setupClickListeners()
    }

    private fun initViews() {
        hostInput = findViewById(R.id.hostInput)
        portInput = findViewById(R.id.portInput)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        connectButton = findViewById(R.id.connectButton)
        executeButton = findViewById(R.id.executeButton)
        outputText = findViewById(R.id.outputText)
        profilesSpinner = findViewById(R.id.profilesSpinner)
        saveProfileButton = findViewById(R.id.saveProfileButton)
        deleteProfileButton = findViewById(R.id.deleteProfileButton)
        terminalButton = findViewById(R.id.terminalButton)
        
        // Only enabled once connectSsh reports success.
        executeButton.isEnabled = false
        
        // Backed by a mutable list so the later clear and addAll calls can change it.
        adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mutableListOf())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        profilesSpinner.adapter = adapter
    }

    /**
     * The port goes in as an Int extra; the other fields are strings.
     */
    private fun openTerminal(profile: SshProfile) {
        val intent = Intent(this, TerminalActivity::class.java).apply {
            putExtra("profile_name", profile.name)
            putExtra("host", profile.host)
            putExtra("port", profile.port)
            putExtra("username", profile.username)
            putExtra("password", profile.password)
        }
        startActivity(intent)
    }

    private fun setupClickListeners() {
        connectButton.setOnClickListener { connectSsh() }
        executeButton.setOnClickListener { executeCommand("ls -la") }
        saveProfileButton.setOnClickListener { showSaveProfileDialog() }
        deleteProfileButton.setOnClickListener { deleteCurrentProfile() }
        terminalButton.setOnClickListener { 
            val selectedPosition = profilesSpinner.selectedItemPosition
            // Position 0 is the placeholder, so for example position 2 maps to profiles[1]; the
            // placeholder instead builds a profile from the current fields.
            if (selectedPosition > 0) {
                val profile = profiles[selectedPosition - 1]
                openTerminal(profile)
            } else {
                val host = hostInput.text.toString()
                // A blank or non-numeric port such as "abc" falls back to 22.
                val port = portInput.text.toString().toIntOrNull() ?: 22
                val username = usernameInput.text.toString()
                val password = passwordInput.text.toString()
                val currentProfile = SshProfile("Temp Terminal", host, port, username, password)
                openTerminal(currentProfile)
            }
        }
        
        profilesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing the placeholder leaves the fields as they are.
                if (position > 0) {
                    loadProfile(profiles[position - 1])
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadProfiles() {
        // A missing key yields "[]", so the first launch gives an empty list with only the
        // placeholder.
        val jsonStr = prefs.getString("profiles", "[]") ?: "[]"
        val jsonArray = JSONArray(jsonStr)
        profiles.clear()
        
        // Placeholder first, which keeps each spinner position equal to the profile index plus
        // one.
        val names = mutableListOf("New Profile")
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            // Each entry must have all five keys; getString and getInt throw on a missing one.
            val profile = SshProfile(
                obj.getString("name"),
                obj.getString("host"),
                obj.getInt("port"),
                obj.getString("username"),
                obj.getString("password")
            )
            profiles.add(profile)
            names.add(profile.name)
        }
        
        // Replacing the adapter contents also refreshes the spinner.
        adapter.clear()
        adapter.addAll(names)
    }

    private fun saveProfiles() {
        val jsonArray = JSONArray()
        profiles.forEach { profile ->
            val obj = JSONObject().apply {
                put("name", profile.name)
                put("host", profile.host)
                put("port", profile.port)
                put("username", profile.username)
                put("password", profile.password)
            }
            jsonArray.put(obj)
        }
        
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // loadProfiles call below already reads the new JSON.
        prefs.edit().putString("profiles", jsonArray.toString()).apply()
        loadProfiles()
    }

    private fun showSaveProfileDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_save_profile, null)
        val nameInput = dialogView.findViewById<EditText>(R.id.profileNameInput)
        
        // Suggests a name such as "root@server" from the current fields.
        nameInput.setText("${usernameInput.text}@${hostInput.text}")
        
        AlertDialog.Builder(this)
            .setTitle("Save Profile")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val name = nameInput.text.toString()
                // An empty name saves nothing, though the dialog still closes.
                if (name.isNotEmpty()) {
                    saveProfile(name)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun saveProfile(name: String) {
        val host = hostInput.text.toString()
        val port = portInput.text.toString().toIntOrNull() ?: 22
        val username = usernameInput.text.toString()
        val password = passwordInput.text.toString()
        
        val newProfile = SshProfile(name, host, port, username, password)
        
        // Remove existing profile with same name
        profiles.removeAll { it.name == name }
        // A new or replaced profile goes to the end, so overwriting an existing name moves it to
        // the last spinner slot.
        profiles.add(newProfile)
        
        saveProfiles()
        // Names are unique after removeAll, so getPosition finds this profile; selecting it may
        // also fire onItemSelected and reload the same values into the fields.
        profilesSpinner.setSelection(adapter.getPosition(name))
        appendOutput("Profile '$name' saved")
    }

    private fun deleteCurrentProfile() {
        val selectedPosition = profilesSpinner.selectedItemPosition
        if (selectedPosition > 0) {
            // Both the profile and its index are taken when the button is pressed and reused
            // inside the confirm callback.
            val profile = profiles[selectedPosition - 1]
            
            AlertDialog.Builder(this)
                .setTitle("Delete Profile")
                .setMessage("Delete profile '${profile.name}'?")
                .setPositiveButton("Delete") { _, _ ->
                    profiles.removeAt(selectedPosition - 1)
                    saveProfiles()
                    // Back to the placeholder; the fields keep the deleted profile's values.
                    profilesSpinner.setSelection(0)
                    appendOutput("Profile '${profile.name}' deleted")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun loadProfile(profile: SshProfile) {
        hostInput.setText(profile.host)
        portInput.setText(profile.port.toString())
        usernameInput.setText(profile.username)
        passwordInput.setText(profile.password)
        appendOutput("Loaded profile: ${profile.name}")
    }

    private fun connectSsh() {
        val host = hostInput.text.toString()
        val port = portInput.text.toString().toIntOrNull() ?: 22
        val username = usernameInput.text.toString()
        val password = passwordInput.text.toString()

        // Host, username and password are required, while a missing port falls back to 22.
        if (host.isEmpty() || username.isEmpty() || password.isEmpty()) {
            appendOutput("Please fill all fields")
            return
        }

        // Connecting blocks, so it runs off the main thread; appendOutput handles the switch back.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                appendOutput("Connecting to $host:$port...")
                
                val session = jsch.getSession(username, host, port)
                session.setPassword(password)
                configureHostKeyChecking(session)
                // Waits at most 30000 ms for the connection and authentication.
                session.connect(30000)
                // The session of an earlier connect is closed when a new one takes its place.
                this@SshActivity.session?.disconnect()
                this@SshActivity.session = session
                
                appendOutput("Connected successfully!")
                
                // Enable the execute button
                runOnUiThread {
                    executeButton.isEnabled = true
                }
                
            } catch (e: Exception) {
                appendOutput("Connection failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    private fun executeCommand(command: String) {
        // Reads the fields again rather than reusing the session from connectSsh, so it works even
        // when executeButton was never enabled by a connect.
        val host = hostInput.text.toString()
        val port = portInput.text.toString().toIntOrNull() ?: 22
        val username = usernameInput.text.toString()
        val password = passwordInput.text.toString()

        if (host.isEmpty() || username.isEmpty() || password.isEmpty()) {
            appendOutput("Please fill all fields")
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            var session: Session? = null
            try {
                appendOutput("Executing: $command")
                
                // Each command opens its own session from the current field values and closes it
                // afterwards, also when it fails.
                session = jsch.getSession(username, host, port)
                session.setPassword(password)
                configureHostKeyChecking(session)
                session.connect(30000)
                
                val channel = session.openChannel("exec") as ChannelExec
                channel.setCommand(command)
                
                // The streams are taken before channel.connect() so they are attached when the
                // command starts writing.
                val inputStream = channel.inputStream
                val errorStream = channel.errStream
                
                channel.connect()
                
                // Standard output is read until it closes, then standard error, so both are
                // complete before anything is shown.
                val output = inputStream.bufferedReader().readText()
                val error = errorStream.bufferedReader().readText()
                
                // Channel first, then its session.
                channel.disconnect()
                session.disconnect()
                
                // Output, then error text, then the completion line, each added only when not
                // empty except the last.
                runOnUiThread {
                    if (output.isNotEmpty()) {
                        appendOutput("Output:\n$output")
                    }
                    if (error.isNotEmpty()) {
                        appendOutput("Error:\n$error")
                    }
                    appendOutput("Command completed")
                }
                
            } catch (e: Exception) {
                // Null when getSession itself threw; otherwise the half-open session is closed.
                session?.disconnect()
                appendOutput("SSH operation failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    private fun configureHostKeyChecking(session: Session) {
        val hostKeys = jsch.hostKeyRepository
        val hostKeyName = if (session.port == 22) session.host else "[${session.host}]:${session.port}"
        // With "ask", JSch calls promptYesNo for an unknown or changed key instead of failing at
        // once.
        session.setConfig("StrictHostKeyChecking", "ask")
        session.userInfo = object : UserInfo {
            // No interactive prompting; the password comes from setPassword and these callbacks
            // decline.
            override fun getPassphrase(): String? = null
            override fun getPassword(): String? = null
            override fun promptPassword(message: String?): Boolean = false
            override fun promptPassphrase(message: String?): Boolean = false
            // Remember the key of a host seen for the first time; refuse a key that differs from a remembered one
            override fun promptYesNo(message: String?): Boolean =
                hostKeys.getHostKey(hostKeyName, null).isNullOrEmpty()
            // Messages from JSch are dropped.
            override fun showMessage(message: String?) {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes only the session from connectSsh; sessions from executeCommand are closed by that
        // method.
        session?.disconnect()
    }

    /**
     * Callable from any thread because the change is posted to the UI thread; the first message
     * has no leading newline, later ones are added on new lines.
     */
    private fun appendOutput(text: String) {
        runOnUiThread {
            val currentText = outputText.text.toString()
            outputText.text = if (currentText.isEmpty()) text else "$currentText\n$text"
        }
    }
}
