// Stand-ins for two system screens the app opens for a result, on the Robolectric device: the
// device's page scanner (the screen the stand-in DocumentScannerClient opens through its
// PendingIntent) and the system photo picker (MediaStore.ACTION_PICK_IMAGES). Each writes one plain
// JPEG per colour it is given into the cache, and answers the app's pending request with the
// images' Uris in that order, in the result Intent's clip data, as those screens do.
package ch.talviro.stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import app.calnovo.plugin.documentscanner.DocumentScannerClient
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Der Seiten-Scanner des Geräts. */
object Seitenscanner {
    /** Seitengrösse (A4 bei 150 dpi). */
    const val BREITE = 1240
    const val HOEHE = 1754

    /** Das Gerät bietet den Scanner an: sein Bildschirm antwortet auf die Scan-Absicht. */
    fun einrichten() {
        val app = RuntimeEnvironment.getApplication()
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Seitenscanner" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(DocumentScannerClient.ACTION_SCAN).setPackage(app.packageName), info,
        )
    }

    /** Scannt eine Seite je Farbe und gibt sie der App, die den Scanner geöffnet hat. */
    fun scannen(aktivitaet: ComponentActivity, seiten: List<Int>) {
        val anfrage = checkNotNull(shadowOf(aktivitaet).lastIntentSenderRequest) { "Der Scanner ist nicht geöffnet" }
        check(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.action == DocumentScannerClient.ACTION_SCAN)
        antworten(aktivitaet, anfrage.requestCode, bilder(aktivitaet, "seite", seiten, BREITE, HOEHE))
    }
}

/** Der Fotowähler des Systems. */
object Fotowaehler {
    const val BREITE = 2000
    const val HOEHE = 1500

    /** Wählt ein Bild je Farbe und gibt sie der App, die den Wähler geöffnet hat. */
    fun waehlen(aktivitaet: ComponentActivity, farben: List<Int>) {
        val anfrage = checkNotNull(shadowOf(aktivitaet).nextStartedActivityForResult) { "Der Fotowähler ist nicht geöffnet" }
        check(anfrage.intent.action == MediaStore.ACTION_PICK_IMAGES)
        antworten(aktivitaet, anfrage.requestCode, bilder(aktivitaet, "bild", farben, BREITE, HOEHE))
    }
}

private fun bilder(aktivitaet: Activity, art: String, farben: List<Int>, breite: Int, hoehe: Int): List<Uri> =
    farben.mapIndexed { i, farbe ->
        val datei = File(aktivitaet.cacheDir, "$art-${System.nanoTime()}-$i.jpg")
        jpegSchreiben(datei, breite, hoehe, farbe)
        Uri.fromFile(datei)
    }

private fun antworten(aktivitaet: ComponentActivity, anfrage: Int, uris: List<Uri>) {
    val clip = ClipData.newRawUri("", uris.first())
    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    aktivitaet.activityResultRegistry.dispatchResult(anfrage, Activity.RESULT_OK, Intent().apply { clipData = clip })
}
