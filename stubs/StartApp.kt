// Starts the app as the phone's launcher would, on this machine's stand-ins for the phone
// (Robolectric and the providers in Stubs), and saves the screen a person lands on as app.png in
// the build folder. An activity that hands over at once (MainActivity sends a new user to
// SetupActivity) is followed, and the screen it led to is saved under its own name too.
// Run with: mvn -q test -Dtest=StartApp
package com.selmevan.phone.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.selmevan.phone.MainActivity
import java.io.File
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /** The build folder: where test_config.properties says the app's resources were built. */
    private val out: File = Properties().apply {
        StartApp::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) }
    }.getProperty("android_resource_apk").let { File(it).parentFile }

    @Test
    fun start() {
        Stubs.install()
        var a = open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name))
        while (a.isFinishing) {
            a = open(shadowOf(a).nextStartedActivity ?: break)
            save(a, "${a.javaClass.simpleName}.png")
        }
        save(a, "app.png")
    }

    private fun open(i: Intent): Activity {
        val c = Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).create()
        // As on a phone, an activity that finishes in onCreate is never started or shown.
        if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
        return c.get()
    }

    private fun save(a: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File(out, name)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${a.javaClass.simpleName}: $f")
    }
}
