package ch.talviro.feldmodul

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Verkleinerte Fassungen der Fotos im Medienordner: blockierend fürs Ablegen und
 * Markieren, im Hintergrund für die Vorschaubilder.
 */
object Fotovorschau {

    private const val TAG = "Feldmodul/vorschau"

    /** Eigener Strang für die Vorschaubilder. */
    private val strang: ExecutorService = Executors.newSingleThreadExecutor { lauf ->
        Thread(lauf, "feldmodul-vorschau").apply { isDaemon = true }
    }

    /** Ob die Datei [dateiname] im Medienordner liegt. */
    @JvmStatic
    fun dateiVorhanden(dateiname: String): Boolean = FeldDatenbank.medienDatei(dateiname).isFile

    /**
     * Liest das Foto [dateiname] aus dem Medienordner, die längste Kante höchstens
     * [kante], nie vergrössert und nach seiner EXIF-Lage aufgerichtet. Immer eine
     * frische Bitmap, die der Aufrufer freigibt; null, wenn die Datei fehlt oder sich
     * nicht lesen lässt. Blockiert.
     */
    @JvmStatic
    fun verkleinert(dateiname: String, kante: Int): Bitmap? {
        val pfad = FeldDatenbank.medienDatei(dateiname).path
        if (!dateiVorhanden(dateiname) || kante <= 0) return null
        return try {
            // Erst nur die Masse, damit schon beim Lesen grob verkleinert wird.
            val masse = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(pfad, masse)
            val laengste = max(masse.outWidth, masse.outHeight)
            if (min(masse.outWidth, masse.outHeight) <= 0) return null
            var stichprobe = 1
            while (laengste / (stichprobe * 2) >= kante) stichprobe *= 2
            val roh = BitmapFactory.decodeFile(pfad, BitmapFactory.Options().apply { inSampleSize = stichprobe })
                ?: return null

            // Dann genau auf die Kante, und gedreht, wie die Kamera es vermerkt hat:
            // compress() schreibt keine EXIF-Lage mit.
            val skala = min(1f, kante.toFloat() / max(roh.width, roh.height))
            val lage = try { ExifInterface(pfad) } catch (e: Exception) { null }
            val matrix = Matrix().apply {
                postScale(skala, skala)
                if (lage?.isFlipped == true) postScale(-1f, 1f)
                postRotate((lage?.rotationDegrees ?: 0).toFloat())
            }
            val bild = Bitmap.createBitmap(roh, 0, 0, roh.width, roh.height, matrix, true)
            if (bild !== roh) roh.recycle()
            bild
        } catch (e: Exception) {
            Log.w(TAG, "Foto nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Lädt das Vorschaubild mit der längsten Kante [kante] abseits des Hauptstrangs;
     * [fertig] bekommt es (oder null) auf dem Hauptstrang.
     */
    @JvmStatic
    fun laden(dateiname: String, kante: Int, fertig: (Bitmap?) -> Unit) {
        strang.execute {
            val bild = verkleinert(dateiname, kante)
            FeldUmgebung.aufHauptstrang { fertig(bild) }
        }
    }
}
