/*
 * Runs the full start-up path once and prints what it finds rather than asserting. The Intent the
 * splash starts is captured and handed to buildActivity, so MainActivity gets the same extras.
 * Each home section's title, a See more mark and its item names are printed before the window is
 * drawn to a bitmap. NATIVE graphics mode makes the Canvas draw real pixels, and the qualifiers
 * fix a 400 by 800 dp screen.
 */
package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.base.adapter.ItemAdapter
import com.brivetor.music.app.R
import com.brivetor.music.app.ui.main.MainActivity
import com.brivetor.music.app.ui.splash.SplashActivity
import com.music.base.entity.BaseEntity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.StubServer
import testutil.setOnline
import testutil.waitFor
import java.io.File

/**
 * Starts the app as Android would, under Robolectric: the stub server as the bundle, the splash,
 * then MainActivity's home tab, whose sections it prints and draws to target/home.png.
 * Run with: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppLauncher {
    @Test
    fun start() {
        StubServer.useAsBundle()
        setOnline(true)
        println("Stub server: ${StubServer.url}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // nextStartedActivity removes the Intent from Robolectric's queue, so it is kept while
        // checking.
        waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        println("Splash opened: ${next?.component?.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        val home = main.findViewById<LinearLayout>(R.id.ll_home_container)
        waitFor { home.childCount > 0 }
        println("Home tab of ${main.title}:")
        for (i in 0 until home.childCount) {
            val section = home.getChildAt(i)
            val adapter = section.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.horizontalRecyclerView).adapter
            // Assumes every item in each section is a BaseEntity with a name.
            val names = (adapter as ItemAdapter<*>).items.map { (it as BaseEntity).name }
            val seeMore = section.findViewById<View>(R.id.btnSeeMore).visibility == View.VISIBLE
            println("  ${section.findViewById<TextView>(R.id.tvTitleHeader).text}${if (seeMore) " [See more]" else ""}: " +
                names.joinToString(", "))
        }
        // A condition that never holds makes waitFor idle the looper for its full 15 s, letting
        // pending loads and layout finish before drawing.
        waitFor { false.also { Thread.sleep(200) } }
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative path, resolved against the working directory of the test run.
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
