/*
 * Lets the user pick up to HOECHSTENS images from the system photo picker, stores each as a
 * downsized JPEG and enqueues it, then reports an Ausgang to a callback. waehlen must run first:
 * it stores the protocol keys and callback, sets offen and marks capture as active.
 * Bibliothekswahl then opens the picker and passes the chosen URIs to gewaehlt, which processes
 * them one by one on a single background thread. The result returns to the main thread through
 * beenden, which clears the shared state before calling the callback.
 */
package ch.talviro.feldmodul

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BibliothekWaehler {
	sealed class Ausgang {
		data class eingereiht(
			val auftraege: List<Warteschlange.Auftrag>,
		) : Ausgang()

		data class teilweise(
			val eingereiht: List<Warteschlange.Auftrag>,
			val meldung: String,
		) : Ausgang()

		data object abgebrochen : Ausgang()
		data class fehler(val grund: Throwable) : Ausgang()
	}

	sealed class Fehler(meldung: String) : Exception(meldung) {
		data class schreibenFehlgeschlagen(val grund: String) :
			Fehler("Das Bild liess sich nicht speichern: $grund")

		data object keinBild : Fehler("Aus der Bibliothek kam kein Bild.")
	}

	private const val TAG = "Feldmodul/bibliothek"
	const val HOECHSTENS = 30

	@JvmStatic
	val geteilt: BibliothekWaehler
		get() = this

	/**
	 * A single thread runs one selection's images strictly in order. Being a daemon, it does not
	 * keep the process alive.
	 */
	private val strang: ExecutorService = Executors.newSingleThreadExecutor { lauf ->
		Thread(lauf, "feldmodul-bibliothek").apply { isDaemon = true }
	}

	/**
	 * This is Compose state, so the UI recomposes when it changes. It also blocks a second
	 * selection while one is running and drops picker results that arrive when no selection is
	 * open.
	 */
	var offen: Boolean by mutableStateOf(false)
		private set

	private var protokollLokal: String? = null
	private var protokollServerId: Long? = null
	private var fertig: ((Ausgang) -> Unit)? = null

	@JvmStatic
	fun waehlen(
		protokollLokal: String?,
		protokollServerId: Long?,
		fertig: (Ausgang) -> Unit,
	) {
		// A call made while a selection is open is ignored, and the earlier callback stays
		// registered.
		if (offen) return
		this.fertig = fertig
		this.protokollLokal = protokollLokal
		this.protokollServerId = protokollServerId
		offen = true
		// Wie bei der Kamera gilt die Aufnahme als aktiv, bis gewaehlt ist.
		AufnahmeKern.geteilt.kamera(true)
	}

	@JvmStatic
	fun gewaehlt(verweise: List<Uri>) {
		if (!offen) return
		// An empty list means the picker was closed without a choice.
		if (verweise.isEmpty()) {
			beenden(Ausgang.abgebrochen)
			return
		}
		// The keys are copied into locals before the thread starts because beenden sets these
		// fields to null.
		val lokal = protokollLokal
		val serverId = protokollServerId
		// Kopieren und Verkleinern laufen auf einem eigenen Strang; das Ergebnis
		// wird auf dem Hauptstrang gemeldet.
		strang.execute {
			val ausgang = verarbeiten(verweise, lokal, serverId)
			FeldUmgebung.aufHauptstrang { beenden(ausgang) }
		}
	}

	private fun verarbeiten(
		verweise: List<Uri>,
		protokollLokal: String?,
		protokollServerId: Long?,
	): Ausgang {
		// Every image in this selection shares one base timestamp. Image rang gets sortierung
		// basis + rang, so the queue keeps the selection order: with basis 1000 and three images,
		// the values are 1000, 1001 and 1002.
		val basis = System.currentTimeMillis()
		val geschafft = mutableListOf<Warteschlange.Auftrag>()
		verweise.forEachIndexed { rang, verweis ->
			try {
				geschafft += ablegen(verweis, rang, basis, protokollLokal, protokollServerId)
			} catch (sturz: Exception) {
				// Bilder bis hierher sind schon eingereiht; ab dem fehlschlagenden
				// Bild wird abgebrochen und gemeldet.
				Log.e(TAG, "Bild nicht ablegbar: ${sturz.message ?: sturz.javaClass.simpleName}")
				// Processing stops at the first failure, and later images are not attempted. For
				// example, if five are chosen and the third fails, two jobs are returned with the
				// message "2 von 5 …".
				return Ausgang.teilweise(
					geschafft.toList(),
					teilmeldung(
						gespeichert = geschafft.size,
						gesamt = verweise.size,
						grund = sturz.message ?: sturz.javaClass.simpleName,
					),
				)
			}
		}
		return Ausgang.eingereiht(geschafft.toList())
	}

	/**
	 * Kopiert das gewaehlte Bild, verkleinert es, legt es als JPEG ab und reiht
	 * es in die Warteschlange ein.
	 */
	private fun ablegen(
		verweis: Uri,
		rang: Int,
		basis: Long,
		protokollLokal: String?,
		protokollServerId: Long?,
	): Warteschlange.Auftrag {
		FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
		val roh = "roh-${UUID.randomUUID()}.jpg"
		val rohDatei = FeldDatenbank.medienDatei(roh)
		try {
			// A null stream becomes keinBild. On any failure the raw copy is deleted, and
			// exceptions that are not Fehler are wrapped in schreibenFehlgeschlagen.
			FeldUmgebung.context.contentResolver.openInputStream(verweis)?.use { eingang ->
				rohDatei.outputStream().use { ausgang -> eingang.copyTo(ausgang) }
			} ?: throw Fehler.keinBild
		} catch (sturz: Exception) {
			rohDatei.delete()
			throw if (sturz is Fehler) sturz else Fehler.schreibenFehlgeschlagen(sturz.message ?: sturz.javaClass.simpleName)
		}
		// The raw copy is deleted whether or not scaling succeeds. A null bitmap becomes keinBild.
		val vorschau = try { Fotovorschau.verkleinert(roh, 1600) } finally { rohDatei.delete() }
			?: throw Fehler.keinBild
		val ziel = "foto-${UUID.randomUUID()}.jpg"
		val zielDatei = FeldDatenbank.medienDatei(ziel)
		try {
			zielDatei.outputStream().use { ausgang ->
				if (!vorschau.compress(Bitmap.CompressFormat.JPEG, 90, ausgang)) {
					throw Fehler.schreibenFehlgeschlagen("JPEG liess sich nicht erzeugen")
				}
			}
		} catch (sturz: Exception) {
			zielDatei.delete()
			throw if (sturz is Fehler) sturz else Fehler.schreibenFehlgeschlagen(sturz.message ?: sturz.javaClass.simpleName)
		} finally {
			// The bitmap is recycled after the write, whether it succeeded or failed.
			vorschau.recycle()
		}
		val sortierung = basis + rang
		return try {
			NativeEinreihung.datei(
				dateiname = ziel,
				anzeigename = "foto_$sortierung.jpg",
				mime = "image/jpeg",
				protokollLokal = protokollLokal,
				protokollServerId = protokollServerId,
				sortierung = sortierung,
			)
		} catch (sturz: Exception) {
			// The JPEG is removed if enqueueing fails, so no file is left without a job.
			zielDatei.delete()
			throw sturz
		}
	}

	/** Meldung, wie viele Bilder gespeichert sind und woran es scheiterte. */
	private fun teilmeldung(gespeichert: Int, gesamt: Int, grund: String): String = when {
		// With gespeichert 0 and gesamt 1, the single-image text is used. With 2 of 5 saved, offen
		// is 3 and the text reads "Die 3 fehlenden Bilder".
		gespeichert == 0 ->
			if (gesamt == 1) "Das Bild liess sich nicht speichern: $grund"
			else "Keines der $gesamt Bilder liess sich speichern: $grund"
		else -> {
			val offen = gesamt - gespeichert
			"$gespeichert von $gesamt Bildern sind gespeichert. " +
				"Bei einem ging es nicht weiter: $grund " +
				(
					if (offen == 1) "Das fehlende Bild"
					else "Die $offen fehlenden Bilder"
				) +
				" kannst du noch einmal wählen — die gespeicherten bleiben."
		}
	}

	/**
	 * The callback is cleared before it is invoked, so it fires at most once and may itself start
	 * a new waehlen.
	 */
	private fun beenden(ausgang: Ausgang) {
		offen = false
		AufnahmeKern.geteilt.kamera(false)
		val rueck = fertig
		fertig = null
		protokollLokal = null
		protokollServerId = null
		rueck?.invoke(ausgang)
	}
}

/**
 * Öffnet beim ersten Zeichnen den Fotowähler des Systems für bis zu 30 Bilder
 * und reicht die gewählten Verweise an BibliothekWaehler weiter.
 */
@Composable
fun Bibliothekswahl() {
  // LaunchedEffect(Unit) launches the picker only once each time this composable enters the
  // composition.
  val waehler = rememberLauncherForActivityResult(
    ActivityResultContracts.PickMultipleVisualMedia(BibliothekWaehler.HOECHSTENS),
  ) { verweise -> BibliothekWaehler.gewaehlt(verweise) }
  LaunchedEffect(Unit) {
    waehler.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
  }
}
