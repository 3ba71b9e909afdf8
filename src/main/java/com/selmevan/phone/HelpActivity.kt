/*
 * Shows one fixed page of help text under a toolbar with an up arrow; the text is set once in
 * onCreate, and tapping the arrow closes the page and returns to whatever screen opened it.
 */
package com.selmevan.phone

import android.os.Bundle
import android.view.MenuItem

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.selmevan.phone.databinding.ActivityHelpBinding

/** A plain page of help: setting up, pairing, what the status says, and what to do when it fails. */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(s: Bundle?) {
        // Called before super.onCreate, so the window is set to draw behind the system bars before
        // any view is inflated.
        enableEdgeToEdge()
        super.onCreate(s)
        val b = ActivityHelpBinding.inflate(layoutInflater)
        setContentView(b.root)
        Ui.fitBars(b.root)
        setSupportActionBar(b.toolbar)
        // Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The text is built in code, in English, with each heading on its own line and a blank
        // line between sections; it isn't read from string resources, so it isn't translated.
        b.text.text = "Setting up\n" +
            "selmeVan SMS has to be this phone's texting app: Android lets only that app send texts freely and receive replies. " +
            "Allow notifications so you see new texts, and let the app run in the background so it stays connected while the screen is off.\n\n" +
            "Pairing with your Mac\n" +
            "On the Mac, open selmeVan Bridge → Lines → Android phones and click \"Pair an Android phone\". " +
            "Then scan the code with this phone, during setup or from Settings. If the camera can't read it, type in the address and the 6-digit code shown on the Mac, " +
            "and check that the security code matches what the Mac shows. Enter this phone's number, with its country code, first.\n\n" +
            "What the status means\n" +
            "The card at the top of your conversations says whether this phone is connected and sending for your Mac, paused, not paired yet, " +
            "or needs something fixed. Tap it to open Settings, where each check that needs attention has a button to fix it.\n\n" +
            "When the Mac can't be reached\n" +
            "Check that selmeVan Bridge is open on the Mac, that the Mac is awake, that both are on the same Wi-Fi, and that macOS allowed the Bridge to accept connections. " +
            "The phone keeps trying the Mac's known addresses; texts you receive meanwhile are kept and passed on once it's back. " +
            "If the Mac says this phone isn't paired any more, unpair in Settings and scan a new code."
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up only finishes this activity and starts no parent, so the back stack stays as it was.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
