/*
 * Runs a seven-step setup flow on one reused layout. go() rewrites the title, body, buttons and
 * visible boxes for each Step, and primary() and secondary() map the two buttons to an action for
 * each step. Three activity-result launchers move the flow on after the system screens for the SMS
 * role, runtime permissions and battery optimization return. The success callback given to Pairing
 * jumps to DONE with the Mac's name. The step field holds the current screen and is read by the
 * back handler, onResume and both button handlers; finishing records setupDone in Store and hands
 * off to MainActivity.
 */
package com.selmevan.phone

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.view.View
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.selmevan.phone.databinding.ActivitySetupBinding

/**
 * The setup wizard. Each screen says plainly what is being asked and why:
 * default texting app, notifications and contacts, battery, this phone's
 * number, then pairing with a Mac.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Order matters. The back handler moves to ordinal - 1, and go() numbers the screens straight
     * from the ordinal, so adding or moving a constant changes both.
     */
    private enum class Step { WELCOME, ROLE, PERMS, BATTERY, NUMBER, PAIR, DONE }

    private lateinit var b: ActivitySetupBinding
    private lateinit var store: Store
    private lateinit var pairing: Pairing

    /**
     * The current screen, set only by go() and read by onResume, the back callback, primary() and
     * secondary().
     */
    private var step = Step.WELCOME
    /**
     * Set by the pairing success callback just before go(Step.DONE), which puts it in the DONE
     * body text; it stays empty if PAIR is skipped.
     */
    private var macName = ""

    private val roleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The flow moves to PERMS when the result is RESULT_OK or when Ui.isDefaultSms returns
        // true despite another result code. Otherwise it stays on ROLE and shows this retry
        // message.
        if (it.resultCode != Activity.RESULT_OK && !Ui.isDefaultSms(this)) {
            msg("selmeVan SMS has to be this phone's texting app to send the texts you write on your Mac and pass replies back to it. Tap Continue to try again.")
            return@registerForActivityResult
        }
        go(Step.PERMS)
    }

    /**
     * The grant results are not inspected; the flow moves to BATTERY whatever the user chose.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { go(Step.BATTERY) }

    /**
     * The dialog's result is not checked either; the flow always continues to NUMBER, and
     * go(Step.BATTERY) is not revisited.
     */
    private val batteryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { go(Step.NUMBER) }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        b = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(b.root)
        Ui.fitBars(b.root)
        store = Store(this)
        // The first lambda routes Pairing's messages to the status line. The second receives the
        // Mac's name and jumps straight to DONE.
        pairing = Pairing(this, { msg(it) }, { name ->
            macName = name
            go(Step.DONE)
        })

        b.primary.setOnClickListener { primary() }
        b.secondary.setOnClickListener { secondary() }
        b.manualToggle.setOnClickListener {
            b.manualBox.visibility = if (b.manualBox.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        b.manualPair.setOnClickListener {
            pairing.typed(b.addr.text.toString(), b.code.text.toString())
        }
        // From any middle step, Back goes to the previous ordinal, and from WELCOME or DONE it
        // closes the activity. Screens that auto-skip can bounce forward again: Back from NUMBER
        // lands on BATTERY, which redirects to NUMBER at once when Ui.batteryOk is true.
        onBackPressedDispatcher.addCallback(this) {
            if (step != Step.WELCOME && step != Step.DONE) go(Step.entries[step.ordinal - 1])
            else finish()
        }

        go(Step.WELCOME)
    }

    /**
     * Coming back after opening Settings: if the role was granted there,
     * carry on automatically rather than make the user tap something that now
     * does nothing.
     */
    override fun onResume() {
        super.onResume()
        if (step == Step.ROLE && Ui.isDefaultSms(this)) go(Step.PERMS)
    }

    /**
     * Each call first resets the shared UI by clearing the message and hiding the optional boxes
     * and the secondary button, so each case sets only what it needs. PERMS and BATTERY can call
     * go() again before drawing, so one call may advance several steps.
     */
    private fun go(next: Step) {
        step = next
        msg("")
        b.numberBox.visibility = if (next == Step.NUMBER) View.VISIBLE else View.GONE
        b.pairBox.visibility = if (next == Step.PAIR) View.VISIBLE else View.GONE
        b.manualBox.visibility = View.GONE
        b.secondary.visibility = View.GONE
        // ROLE through PAIR have ordinals 1 to 5 and show "STEP 1 OF 5" to "STEP 5 OF 5"; WELCOME
        // (0) and DONE (6) show no counter.
        b.stepText.text = if (next.ordinal in Step.ROLE.ordinal..Step.PAIR.ordinal)
            "STEP ${next.ordinal} OF 5" else ""

        when (next) {
            Step.WELCOME -> {
                b.title.text = "Welcome to selmeVan SMS"
                b.body.text = "This app turns this Android phone into a texting line for selmeVan Bridge on your Mac.\n\n" +
                    "Texts you send from the Mac go out from this phone's number, and replies come back to your Mac — over your own Wi-Fi, never through our servers.\n\n" +
                    "It's also a complete texting app for this phone.\n\n" +
                    "You'll need:\n" +
                    "•  selmeVan Bridge open on your Mac\n" +
                    "•  This phone on the same Wi-Fi as the Mac\n" +
                    "•  About two minutes"
                b.primary.text = "Get started"
            }
            Step.ROLE -> {
                b.title.text = "Make selmeVan SMS your texting app"
                b.body.text = "Android only lets the phone's texting app send texts without a hold-up and receive replies. So selmeVan SMS needs to be this phone's default texting app.\n\n" +
                    "What that means:\n" +
                    "•  You'll read and send this phone's texts in selmeVan SMS.\n" +
                    "•  selmeVan SMS reads, sends and saves this phone's text messages.\n" +
                    "•  Once you pair a Mac, texts this phone receives, and the texts your Mac asks it to send, are passed between this phone and YOUR Mac over your local Wi-Fi. They are not sent to selmeVan or anyone else.\n" +
                    "•  Picture and group messages work too — they need the phone's mobile data on.\n\n" +
                    "You can switch back any time in Android Settings → Apps → Default apps."
                // Only the label depends on this check. primary() checks again when tapped and
                // either moves on or asks for the role.
                b.primary.text = if (Ui.isDefaultSms(this)) "Next" else "Continue"
            }
            Step.PERMS -> {
                // When both checks pass, the screen is skipped. The return keeps this call from
                // overwriting the screen the nested go(Step.BATTERY) call has just drawn.
                if (Ui.notificationsOk(this) && Ui.granted(this, Manifest.permission.READ_CONTACTS)) {
                    go(Step.BATTERY); return
                }
                b.title.text = "Notifications and contact names"
                b.body.text = "Allow notifications so you see new texts and know if the phone loses its connection to your Mac.\n\n" +
                    "Allowing contacts is optional: it shows names instead of numbers in your conversations. Contacts stay on this phone."
                b.primary.text = "Allow"
                b.secondary.text = "Skip"
                b.secondary.visibility = View.VISIBLE
            }
            Step.BATTERY -> {
                if (Ui.batteryOk(this)) { go(Step.NUMBER); return }
                b.title.text = "Keep it connected"
                b.body.text = "To save battery, Android pauses apps when the screen is off. That would stop campaigns and replies until someone picks the phone up.\n\n" +
                    "On the next screen, tap Allow so selmeVan SMS can stay connected to your Mac. Keep the phone plugged in for long campaigns."
                b.primary.text = "Continue"
                b.secondary.text = "Skip"
                b.secondary.visibility = View.VISIBLE
            }
            Step.NUMBER -> {
                b.title.text = "This phone's number"
                b.body.text = "Your Mac uses this number as the line campaigns are sent from. Check it's right, with the country code."
                // Fields are filled only while empty, so what the user typed survives Back and
                // forward. The preference is the saved number, then the SIM's line number, then
                // blank.
                if (b.phone.text.isNullOrBlank()) b.phone.setText(store.phone.ifBlank { simNumber() ?: "" })
                if (b.name.text.isNullOrBlank()) b.name.setText(store.deviceName.ifBlank { deviceName() })
                b.primary.text = "Next"
            }
            Step.PAIR -> {
                b.title.text = "Connect to your Mac"
                b.body.text = "On your Mac, open selmeVan Bridge → Lines → Android phones and click \"Pair an Android phone\". A code appears.\n\n" +
                    "Then tap the button below and point this phone's camera at it."
                b.primary.text = "Scan the code on my Mac"
                b.secondary.text = "Skip for now"
                b.secondary.visibility = View.VISIBLE
            }
            Step.DONE -> {
                b.title.text = "You're all set"
                b.body.text = "This phone is connected to $macName.\n\n" +
                    "Choose \"${store.deviceName}\" as the line when you send from selmeVan Bridge, and the texts go out from this phone. Replies show up on your Mac.\n\n" +
                    "Keep the phone on Wi-Fi, and plugged in for long campaigns. The notification at the top of the screen shows whether it's connected."
                b.primary.text = "Done"
            }
        }
        b.scroll.scrollTo(0, 0)
    }

    private fun primary() {
        when (step) {
            Step.WELCOME -> go(Step.ROLE)
            Step.ROLE -> if (Ui.isDefaultSms(this)) go(Step.PERMS) else requestRole()
            // From Android 13 (TIRAMISU), notifications need a runtime grant, so
            // POST_NOTIFICATIONS is requested only there.
            Step.PERMS -> permLauncher.launch(buildList {
                add(Manifest.permission.READ_CONTACTS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            }.toTypedArray())
            Step.BATTERY -> requestBattery()
            Step.NUMBER -> {
                val phone = Ui.normalizeNumber(b.phone.text.toString())
                // A null from Ui.normalizeNumber counts as invalid input: nothing is saved and the
                // user stays on NUMBER.
                if (phone == null) { msg("Enter this phone's number, with country code (for example +1 727 555 0100)."); return }
                store.phone = phone
                // A blank name falls back to "Android", which the DONE screen then shows as the
                // line to pick.
                store.deviceName = b.name.text.toString().trim().ifBlank { "Android" }
                go(Step.PAIR)
            }
            Step.PAIR -> pairing.scan()
            Step.DONE -> finishSetup()
        }
    }

    /**
     * Only PERMS, BATTERY and PAIR show the secondary button, and other steps ignore it. Skipping
     * PAIR finishes setup without a Mac.
     */
    private fun secondary() {
        when (step) {
            Step.PERMS -> go(Step.BATTERY)
            Step.BATTERY -> go(Step.NUMBER)
            Step.PAIR -> finishSetup()
            else -> Unit
        }
    }

    /**
     * Android 10 (Q) and later request the role through RoleManager; older versions send
     * ACTION_CHANGE_DEFAULT naming this package. Both results come back to roleLauncher.
     */
    private fun requestRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = getSystemService(RoleManager::class.java)
            // When the role is unavailable, no dialog opens and the user stays on ROLE with this
            // explanation.
            if (!rm.isRoleAvailable(RoleManager.ROLE_SMS)) {
                msg("This phone doesn't allow changing the texting app (is there a SIM card in it?)."); return
            }
            roleLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_SMS))
        } else {
            val i = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
            roleLauncher.launch(i)
        }
    }

    private fun requestBattery() {
        // If launching the settings screen throws, for example because no activity handles the
        // intent, the flow skips to NUMBER instead of leaving the user stuck.
        runCatching {
            batteryLauncher.launch(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName")))
        }.onFailure { go(Step.NUMBER) }
    }

    /**
     * The flag is saved before MainActivity starts. finish() removes the wizard, so Back from
     * MainActivity does not return here.
     */
    private fun finishSetup() {
        store.setupDone = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Uses the global device_name setting when it is non-blank, then Build.MODEL, then "Android".
     */
    private fun deviceName(): String =
        Settings.Global.getString(contentResolver, "device_name")?.takeIf { it.isNotBlank() }
            ?: Build.MODEL ?: "Android"

    /**
     * Reading line1Number can throw, such as a SecurityException without the needed permission.
     * runCatching turns any failure into null, and takeIf does the same for a blank number.
     */
    private fun simNumber(): String? = runCatching {
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * An empty text hides the status line. go() calls msg("") on every step change, so an earlier
     * error never carries over to the next screen.
     */
    private fun msg(text: String) {
        b.msg.text = text
        b.msg.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }
}
