package ch.talviro.app

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import ch.talviro.Geraet
import ch.talviro.Webteil
import ch.talviro.feldmodul.FeldRahmenActivity
import ch.talviro.feldmodul.FeldStarter
import ch.talviro.stubs.Bueroserver
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Das Start-Beispiel: startet die App wie ein Telefon, mit dem Stand-in des Büroservers, und zeigt,
 * was auf dem Bildschirm steht (Texte, und Bilder unter target/). Aufruf:
 *
 *     mvn -B test -Dtest=StartBeispielTest
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartBeispielTest {

    /**
     * Sets up the app as a phone would at start: it starts the Feldmodul, signs in, switches on
     * the frame, reopens, and asserts the frame shows the project list.
     */
    @Test
    fun start() {
        val server = Bueroserver.starten()

        // Wie ein Telefon beim Anlegen des Prozesses, vor dem ersten Start: der Anbieter des Manifests
        // startet das Feldmodul (Sync mit Netzwächter, Bergung der letzten Aufnahme, Aufräumen).
        Geraet.vorbereiten()
        // This runs the provider's onCreate before any activity exists, as at process creation.
        Robolectric.setupContentProvider(FeldStarter::class.java, "ch.talviro.app.feldstarter")
        println("== FeldStarter: " + ShadowLog.getLogsForTag("Feldmodul/Start").joinToString { it.msg })

        // Erster Start: der Start-Eintrag zeigt die WebView (Büro). Der Web-Teil meldet sich an,
        // holt die Projekte in den Spiegel und stellt den Rahmenschalter an.
        val buero = Webteil.starten()
        val zugang = server.anmelden()
        // The session hands over both tokens and the API base, so the Web-Teil's later calls reach
        // this server.
        buero.daten("sitzungSetzen", JSONObject().put("accessToken", zugang.token)
            .put("refreshToken", zugang.refreshToken).put("apiBasis", server.apiBasis).toString())
        buero.daten("spiegelAktualisieren")
        // The switch makes the next Webteil.starten() hand over to the frame.
        buero.daten("feldRahmenSchalter", """{"an":true}""")
        zeigen("start-buero", buero.activity, "WebView: ${shadowOf(buero.activity.bridge.webView).lastLoadedUrl}")

        // Derselbe Start noch einmal: jetzt übernimmt der Feld-Rahmen; das Gerät öffnet ihn.
        Webteil.starten()
        // This is the intent the second start fired; the frame activity is built from it.
        val absicht = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        val rahmen = Robolectric.buildActivity(FeldRahmenActivity::class.java, absicht).setup().get()
        val ende = System.currentTimeMillis() + 20_000
        // Projects load asynchronously, so this polls the main looper in 50 ms steps for up to 20
        // s of real time. If the text never appears, the assertion below fails.
        while ("Schulhaus Lindenhof" !in texte(rahmen) && System.currentTimeMillis() < ende) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("Schulhaus Lindenhof" in zeigen("start-rahmen", rahmen, *texte(rahmen).toTypedArray()))
        server.stoppen()
    }

    /** Schreibt die Texte des Bildschirms aus und sein Bild nach target/[name].png. */
    private fun zeigen(name: String, activity: Activity, vararg texte: String): List<String> {
        val fenster = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height, so this needs an
        // activity that has been laid out.
        val bild = Bitmap.createBitmap(fenster.width, fenster.height, Bitmap.Config.ARGB_8888)
        fenster.draw(Canvas(bild))
        // The path is relative to the working directory, so target/ must already exist.
        File("target/$name.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName} (target/$name.png)\n" + texte.joinToString("\n"))
        return texte.toList()
    }

    /** Die Texte der Compose-Oberfläche, in der Reihenfolge ihres Baums. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun texte(activity: Activity): List<String> {
        // Depth-first search that returns the first ViewRootForTest under the decor view.
        fun wurzel(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { wurzel(g.getChildAt(it)) } }
        // Wie vor jedem Bild: messen und legen, dabei entstehen auch die Zeilen der Listen.
        val baum = wurzel(activity.window.decorView)?.apply { measureAndLayoutForTest() }?.semanticsOwner ?: return emptyList()
        // Unmerged nodes keep each Text entry separate, in tree order.
        return baum.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    }
}
