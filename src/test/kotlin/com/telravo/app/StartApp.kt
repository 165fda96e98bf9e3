package com.telravo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.telravo.stub.StubServer
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start: Robolectric hosts the real MainActivity, the stand-in server runs in this
 * process and the app's settings point at it. Lets the start sequence run (splash, then login or
 * home), prints the texts on the screen and saves a PNG of it.
 * Run it with `mvn -B test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        lateinit var server: StubServer
        override fun before() {
            server = StubServer.start()
            // Robolectric does not create the manifest's providers; Compose resources need this one.
            Robolectric.setupContentProvider(
                AndroidContextProvider::class.java, "com.telravo.app.resources.AndroidContextProvider"
            )
        }
        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(System.getProperty("start.millis", "5000").toLong())
        compose.waitForIdle()
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("== screen texts ==")
        texts.forEach(::println)
        val view = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshots.dir", "target/screenshots"), "start.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath} ==")
    }
}
