package ch.talviro.feldmodul

import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import ch.talviro.feldmodul.kern.Schemaplan
import java.io.File
import java.io.IOException

/**
 * Die oertliche Datenbank des Feldmoduls.
 *
 * Geoeffnet wird mit [oeffnen], geschlossen mit [schliessen]. Alle Zugriffe mit
 * Schlange laufen ueber einen gemeinsamen Eingang, sodass nie zwei Anweisungen
 * gleichzeitig auf die Verbindung treffen.
 */
object FeldDatenbank {

    // Die geteilte Instanz.
    @JvmStatic
    val geteilt: FeldDatenbank get() = this

    // Prozessweiter Griff auf die geoeffnete Datenbank.
    @Volatile
    private var griff: SQLiteDatabase? = null

    // Der gemeinsame Eingang; schuetzt den Griff vor gleichzeitigen Zugriffen.
    private val schlange = Any()

    // ---------------------------------------------------------- Fehlerarten

    // Ein Fehler aus [FeldDatenbank]. Die Nachricht sagt immer, welcher es war.
    sealed class Fehler(meldung: String) : Exception(meldung) {

        /** Die Datei liess sich nicht anlegen oder nicht oeffnen. */
        class OeffnenFehlgeschlagen(val grund: String) :
            Fehler("Lokale Datenbank liess sich nicht oeffnen: $grund")

        /** Eine Anweisung wurde abgelehnt. */
        class AnweisungFehlgeschlagen(val sql: String, val grund: String) :
            Fehler("Anweisung fehlgeschlagen ($grund): $sql")

        /** Eine Abfrage wurde aufgerufen, bevor die Datenbank offen war. */
        class NichtGeoeffnet : Fehler("Lokale Datenbank ist nicht geoeffnet")

        // These factories give Java callers static access to the error kinds.
        companion object {
            @JvmStatic
            fun oeffnenFehlgeschlagen(grund: String): Fehler = OeffnenFehlgeschlagen(grund)

            @JvmStatic
            fun anweisungFehlgeschlagen(sql: String, grund: String): Fehler = AnweisungFehlgeschlagen(sql, grund)

            @JvmStatic
            fun nichtGeoeffnet(): Fehler = NichtGeoeffnet()
        }
    }

    // --------------------------------------------------------------- Oeffnen

    // Setzt derzeit keinen Schutz.
    @JvmStatic
    fun schutzSetzen() {}

    // Oeffnet die Datenbank-Datei und fuehrt das Schema auf den aktuellen Stand.
    // Darf mehrfach aufgerufen werden -- ein bereits offener Griff bleibt wie er
    // ist.
    @JvmStatic
    @Throws(Fehler::class, IOException::class)
    fun oeffnen() {
        synchronized(schlange) {
            if (griff != null) {
                return
            }

            ordnerAnlegen(ordner)
            ordnerAnlegen(medienOrdner)

            val ziel = dateiPfad
            val db = try {
                SQLiteDatabase.openOrCreateDatabase(ziel, null)
            } catch (e: RuntimeException) {
                // Jeder Fehler beim Oeffnen wird einheitlich gemeldet.
                throw Fehler.OeffnenFehlgeschlagen(e.message ?: e.javaClass.simpleName)
            }
            griff = db

            // WAL erlaubt mehrere parallele Leser neben einem Schreiber.
            db.enableWriteAheadLogging()
            // This runs through executeInsert like any other statement; its -1 result is ignored.
            ausfuehrenIntern("PRAGMA synchronous=NORMAL", emptyList())
            db.setForeignKeyConstraintsEnabled(true)

            try {
                schemaFuehren()
            } catch (e: Exception) {
                // A failed stage leaves the database closed, so the next oeffnen retries it.
                griff = null
                db.close()
                throw e
            }
            schutzSetzen()
        }
    }

    // Legt den Ordner an, falls er fehlt. Ein inzwischen anderweitig angelegter
    // Ordner gilt ebenfalls; sonst gibt es eine IOException.
    @JvmStatic
    @Throws(IOException::class)
    fun ordnerAnlegen(pfad: File) {
        // isDirectory is checked again after a failed mkdirs, because another thread or process
        // may have created the folder in the meantime. That still counts as success.
        if (!pfad.isDirectory && !pfad.mkdirs() && !pfad.isDirectory) {
            throw IOException("Ordner liess sich nicht anlegen: ${pfad.absolutePath}")
        }
    }

    // Fuehrt die offenen Schemastufen der Reihe nach aus, jede in einer eigenen
    // Transaktion; der Stand wird zusammen mit der Stufe gesetzt.
    @Throws(Fehler::class)
    private fun schemaFuehren() {
        // Outside oeffnen, griff may be null, so the stages refuse to run without an open handle.
        val db = griff ?: throw Fehler.NichtGeoeffnet()
        for (stufe in Schemaplan.offeneStufen(standLesen())) {
            // Each stage commits on its own. For example, if the file is at 5 and stage 7 fails,
            // the file stays at 6.
            db.beginTransactionNonExclusive()
            try {
                stufeFuehren(stufe)
                // The version is written inside the same transaction as the stage. A failing stage
                // therefore rolls back its own changes and leaves the version at the previous
                // stage, so the next oeffnen retries it. Stages that already committed stay in
                // place.
                db.version = stufe
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    // Prueft, ob [spalte] in [tabelle] fehlt, damit spaltenweise Stufen
    // gefahrlos ein zweites Mal laufen koennen.
    @Throws(Fehler::class)
    private fun spalteFehlt(tabelle: String, spalte: String): Boolean {
        val zeilen = abfragenIntern("PRAGMA table_info($tabelle)", emptyList())
        if (zeilen.isEmpty()) {
            return true
        }
        return zeilen.none { it["name"]?.alsText == spalte }
    }

    @Throws(Fehler::class)
    private fun stufeFuehren(stufe: Int) {
        // Stage numbers outside 1 to 8 do nothing here, yet schemaFuehren still writes them as the
        // version.
        when (stufe) {
            1 -> stufe1()
            2 -> stufe2()
            3 -> stufe3()
            4 -> stufe4()
            5 -> stufe5()
            6 -> stufe6()
            7 -> stufe7()
            8 -> stufe8()
        }
    }

    // ------------------------------------------------------- Schemaabschnitte

    // Auftraege und die Zuordnung lokaler Kennungen zu Server-IDs.
    @Throws(Fehler::class)
    private fun stufe1() {
        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS auftraege (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                art TEXT NOT NULL,
                kennung TEXT NOT NULL,
                projekt_id INTEGER,
                protokoll_lokal TEXT,
                protokoll_server_id INTEGER,
                datei_pfad TEXT,
                dateiname TEXT,
                mime TEXT,
                sortierung INTEGER NOT NULL DEFAULT 0,
                nutzlast TEXT,
                upload_id TEXT,
                zustand TEXT NOT NULL DEFAULT 'offen',
                versuche INTEGER NOT NULL DEFAULT 0,
                naechster_versuch INTEGER NOT NULL DEFAULT 0,
                grund TEXT,
                erstellt_am INTEGER NOT NULL,
                geaendert_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())

        // A second job with the same art and kennung is rejected by this index and reaches the
        // caller as AnweisungFehlgeschlagen.
        ausfuehrenIntern(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_auftraege_kennung ON auftraege(art, kennung)",
            emptyList(),
        )
        // Fuer die Suche nach Auftraegen nach Zustand und Zeitpunkt des naechsten Versuchs.
        ausfuehrenIntern(
            "CREATE INDEX IF NOT EXISTS idx_auftraege_arbeit ON auftraege(zustand, naechster_versuch)",
            emptyList(),
        )
        // Ueber die Upload-ID finden sich die Auftraege wieder, die zu einem Upload gehoeren.
        ausfuehrenIntern(
            "CREATE INDEX IF NOT EXISTS idx_auftraege_upload ON auftraege(upload_id)",
            emptyList(),
        )

        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS zuordnung (
                lokal TEXT PRIMARY KEY,
                art TEXT NOT NULL,
                server_id INTEGER NOT NULL,
                erstellt_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())
    }

    // Gespeicherte volle Pfade werden auf den reinen Dateinamen gekuerzt.
    @Throws(Fehler::class)
    private fun stufe2() {
        // Only rows whose path contains a slash are rewritten. For example, "/a/b/foto.jpg"
        // becomes "foto.jpg", and rows without an id or a text path are skipped.
        abfragenIntern("SELECT id, datei_pfad FROM auftraege WHERE datei_pfad LIKE '%/%'", emptyList())
            .forEach { zeile ->
                val id = zeile["id"]?.alsZahl ?: return@forEach
                val pfad = zeile["datei_pfad"]?.alsText ?: return@forEach
                ausfuehrenIntern(
                    "UPDATE auftraege SET datei_pfad = ? WHERE id = ?",
                    listOf(Wert.Text(File(pfad).name), Wert.Zahl(id)),
                )
            }
    }

    // Tabellen fuer Projekte und Protokolle.
    @Throws(Fehler::class)
    private fun stufe3() {
        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS projekte (
                server_id INTEGER PRIMARY KEY,
                name TEXT,
                daten TEXT NOT NULL,
                aktualisiert_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())

        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS protokolle (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                lokal TEXT,
                server_id INTEGER,
                projekt_id INTEGER NOT NULL,
                nummer INTEGER,
                typ TEXT,
                nur_lokal INTEGER NOT NULL DEFAULT 0,
                daten TEXT NOT NULL,
                erstellt_am INTEGER NOT NULL,
                aktualisiert_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())

        // Sowohl lokale als die Server-Nummer muessen eindeutig sein, aber beide duerfen unbelegt bleiben.
        ausfuehrenIntern(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_protokolle_lokal"
                + " ON protokolle(lokal) WHERE lokal IS NOT NULL",
            emptyList(),
        )
        // Partial unique indexes reject duplicates among set values but allow any number of rows
        // where the column is NULL. The index on lokal above follows the same rule.
        ausfuehrenIntern(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_protokolle_server"
                + " ON protokolle(server_id) WHERE server_id IS NOT NULL",
            emptyList(),
        )
        ausfuehrenIntern(
            "CREATE INDEX IF NOT EXISTS idx_protokolle_projekt ON protokolle(projekt_id)",
            emptyList(),
        )
    }

    // Zeitpunkte des Abgleichs je Schluessel.
    @Throws(Fehler::class)
    private fun stufe4() {
        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS abgleich (
                schluessel TEXT PRIMARY KEY,
                zeit INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())
    }

    // Spalte anlage_grund fuer Protokolle.
    @Throws(Fehler::class)
    private fun stufe5() {
        // ADD COLUMN fails if the column already exists, so the check lets this stage run again
        // without error.
        if (spalteFehlt("protokolle", "anlage_grund")) {
            ausfuehrenIntern("ALTER TABLE protokolle ADD COLUMN anlage_grund TEXT", emptyList())
        }
    }

    // Tabelle der laufenden Aufnahmen.
    @Throws(Fehler::class)
    private fun stufe6() {
        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS aufnahme_laufend (
                kennung TEXT PRIMARY KEY,
                datei TEXT NOT NULL,
                protokoll_lokal TEXT,
                protokoll_server_id INTEGER,
                titel TEXT,
                begonnen_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())
    }

    // Teilnehmer je Protokoll und Personen je Projekt.
    @Throws(Fehler::class)
    private fun stufe7() {
        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS teilnehmer (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                protokoll_lokal TEXT,
                protokoll_server_id INTEGER,
                stand TEXT NOT NULL,
                herkunft TEXT NOT NULL,
                geaendert_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())

        // A protocol has at most one participant row per local key and at most one per server id,
        // while NULLs may repeat.
        ausfuehrenIntern(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_teilnehmer_lokal"
                + " ON teilnehmer(protokoll_lokal) WHERE protokoll_lokal IS NOT NULL",
            emptyList(),
        )
        ausfuehrenIntern(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_teilnehmer_server"
                + " ON teilnehmer(protokoll_server_id) WHERE protokoll_server_id IS NOT NULL",
            emptyList(),
        )

        ausfuehrenIntern("""
            CREATE TABLE IF NOT EXISTS projekt_personen (
                projekt_id INTEGER PRIMARY KEY,
                daten TEXT NOT NULL,
                aktualisiert_am INTEGER NOT NULL
            )
        """.trimIndent(), emptyList())
    }

    // Spalte server_stand fuer Teilnehmer.
    @Throws(Fehler::class)
    private fun stufe8() {
        // This is guarded for the same reason as stage 5: a second ADD COLUMN of server_stand
        // would fail.
        if (spalteFehlt("teilnehmer", "server_stand")) {
            ausfuehrenIntern("ALTER TABLE teilnehmer ADD COLUMN server_stand TEXT", emptyList())
        }
    }

    // Der Schemastand, den die Datenbank-Datei mitbringt. Bei einer neuen
    // Datei ist er 0.
    @Throws(Fehler::class)
    private fun standLesen(): Int {
        val db = griff ?: throw Fehler.NichtGeoeffnet()
        // This reads SQLite's user_version, which is 0 for a fresh file.
        return db.version
    }

    // ----------------------------------------------------------- Ausfuehren

    // Fuehrt eine Anweisung aus und liefert die Zeilen-ID der zuletzt
    // eingefuegten Zeile, oder -1, wenn nichts eingefuegt wurde.
    //
    // @param sql Die Anweisung, mit "?" an den Stellen der Werte.
    // @param werte Die Werte in der Reihenfolge der Fragezeichen.
    @JvmStatic
    @JvmOverloads
    @Throws(Fehler::class)
    fun ausfuehren(sql: String, werte: List<Wert> = emptyList()): Long {
        synchronized(schlange) {
            return ausfuehrenIntern(sql, werte)
        }
    }

    // Fuehrt eine Abfrage aus und liefert alle Zeilen. Jede Zeile ist eine
    // Sammlung von Spaltenname zu Wert.
    @JvmStatic
    @JvmOverloads
    @Throws(Fehler::class)
    fun abfragen(sql: String, werte: List<Wert> = emptyList()): List<Map<String, Wert>> {
        synchronized(schlange) {
            return abfragenIntern(sql, werte)
        }
    }

    // Wie [ausfuehren], nennt aber die Zahl der betroffenen Zeilen statt der
    // letzten Nummer.
    @JvmStatic
    @JvmOverloads
    @Throws(Fehler::class)
    fun ausfuehrenMitZaehler(sql: String, werte: List<Wert> = emptyList()): Int {
        synchronized(schlange) {
            return ausfuehrenMitZaehlerIntern(sql, werte)
        }
    }

    // Fuehrt [arbeit] unter dem Eingang in einer einzigen Transaktion aus;
    // wirft sie, wird alles zurueckgerollt.
    @JvmStatic
    @Throws(Fehler::class)
    fun <T> inEinemZug(arbeit: (FeldDatenbank) -> T): T {
        synchronized(schlange) {
            // This throws NichtGeoeffnet before any transaction is started, so nothing needs to be
            // ended.
            val db = griff ?: throw Fehler.NichtGeoeffnet()
            db.beginTransactionNonExclusive()
            return try {
                // The transaction is marked successful only after arbeit returns. If arbeit
                // throws, endTransaction rolls everything back and the exception passes through
                // unchanged. Because synchronized is reentrant, calls to ausfuehren or abfragen
                // from arbeit on the same thread do not block.
                arbeit(this).also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
    }

    // Wie [ausfuehren], aber ohne den Eingang zu nehmen -- fuer Aufrufer, die
    // ihn bereits halten.
    @JvmStatic
    @JvmOverloads
    @Throws(Fehler::class)
    fun ausfuehrenOhneSchlange(sql: String, werte: List<Wert> = emptyList()): Long =
        ausfuehrenIntern(sql, werte)

    // Wie [abfragen], aber ohne den Eingang zu nehmen.
    @JvmStatic
    @JvmOverloads
    @Throws(Fehler::class)
    fun abfragenOhneSchlange(sql: String, werte: List<Wert> = emptyList()): List<Map<String, Wert>> =
        abfragenIntern(sql, werte)

    @Throws(Fehler::class)
    private fun ausfuehrenIntern(sql: String, werte: List<Wert>): Long {
        val db = griff ?: throw Fehler.NichtGeoeffnet()
        // vorbereiten already closes the statement if binding fails, so the statement is only
        // closed here once it was handed back.
        val anweisung = vorbereiten(sql, werte, db)
        return try {
            anweisung.executeInsert()
        } catch (e: SQLException) {
            throw Fehler.AnweisungFehlgeschlagen(sql, e.message ?: e.javaClass.simpleName)
        } finally {
            anweisung.close()
        }
    }

    @Throws(Fehler::class)
    private fun ausfuehrenMitZaehlerIntern(sql: String, werte: List<Wert>): Int {
        val db = griff ?: throw Fehler.NichtGeoeffnet()
        val anweisung = vorbereiten(sql, werte, db)
        return try {
            // This returns the number of rows changed by UPDATE or DELETE. For other statements
            // the count carries no meaning.
            anweisung.executeUpdateDelete()
        } catch (e: SQLException) {
            throw Fehler.AnweisungFehlgeschlagen(sql, e.message ?: e.javaClass.simpleName)
        } finally {
            anweisung.close()
        }
    }

    @Throws(Fehler::class)
    private fun abfragenIntern(sql: String, werte: List<Wert>): List<Map<String, Wert>> {
        val db = griff ?: throw Fehler.NichtGeoeffnet()
        // rawQuery can only bind text, so numbers are passed as their text form. For example,
        // Zahl(42) becomes "42".
        val zeichenketten = alsZeichenketten(sql, werte)
        val zeilen = mutableListOf<Map<String, Wert>>()
        try {
            db.rawQuery(sql, zeichenketten).use { cursor ->
                while (cursor.moveToNext()) {
                    // LinkedHashMap keeps the column order of the query. If two columns share a
                    // name, the later one overwrites the earlier.
                    val zeile = LinkedHashMap<String, Wert>(cursor.columnCount)
                    for (index in 0 until cursor.columnCount) {
                        val name = cursor.getColumnName(index) ?: continue
                        // BLOB and NULL columns both arrive as Leer, so a reader cannot tell them
                        // apart.
                        val wert: Wert = when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_INTEGER -> Wert.Zahl(cursor.getLong(index))
                            Cursor.FIELD_TYPE_FLOAT -> Wert.Komma(cursor.getDouble(index))
                            Cursor.FIELD_TYPE_STRING ->
                                cursor.getString(index)?.let { Wert.Text(it) } ?: Wert.Leer
                            else -> Wert.Leer
                        }
                        zeile[name] = wert
                    }
                    zeilen.add(zeile)
                }
            }
        } catch (e: SQLException) {
            throw Fehler.AnweisungFehlgeschlagen(sql, e.message ?: e.javaClass.simpleName)
        }
        return zeilen
    }

    // Setzt die Werte in Zeichenketten fuer rawQuery um. Ein leerer Wert laesst
    // sich dort nicht binden und fuehrt zu einem Fehler.
    @Throws(Fehler::class)
    private fun alsZeichenketten(sql: String, werte: List<Wert>): Array<String>? {
        // Without values, null is passed to rawQuery rather than an empty array.
        if (werte.isEmpty()) {
            return null
        }
        return Array(werte.size) { index ->
            when (val wert = werte[index]) {
                is Wert.Text -> wert.wert
                is Wert.Zahl -> wert.wert.toString()
                is Wert.Komma -> wert.wert.toString()
                is Wert.Leer -> throw Fehler.AnweisungFehlgeschlagen(
                    sql, "Leerer Wert an Stelle ${index + 1}: eine Abfrage kann auf Android kein NULL binden",
                )
            }
        }
    }

    // Uebersetzt die Anweisung und bindet die Werte. Scheitert das Binden, wird
    // die Anweisung geschlossen und der Fehler einheitlich gemeldet.
    @Throws(Fehler::class)
    private fun vorbereiten(
        sql: String,
        werte: List<Wert>,
        db: SQLiteDatabase,
    ): SQLiteStatement {
        val anweisung = try {
            db.compileStatement(sql)
        } catch (e: SQLException) {
            throw Fehler.AnweisungFehlgeschlagen(sql, e.message ?: e.javaClass.simpleName)
        }

        return try {
            werte.forEachIndexed { index, wert ->
                val stelle = index + 1
                when (wert) {
                    is Wert.Text -> anweisung.bindString(stelle, wert.wert)
                    is Wert.Zahl -> anweisung.bindLong(stelle, wert.wert)
                    is Wert.Komma -> anweisung.bindDouble(stelle, wert.wert)
                    is Wert.Leer -> anweisung.bindNull(stelle)
                }
            }
            anweisung
        } catch (e: RuntimeException) {
            // Closing here releases the compiled statement, which would otherwise never reach a
            // finally block.
            anweisung.close()
            throw Fehler.AnweisungFehlgeschlagen(sql, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Ein Wert, wie er an eine Anweisung gebunden oder aus einer Abfrage gelesen wird. */
    sealed class Wert {

        data class Text(val wert: String) : Wert()
        data class Zahl(val wert: Long) : Wert()
        data class Komma(val wert: Double) : Wert()
        object Leer : Wert()

        /** Der Text darin, sonst null. */
        val alsText: String? get() = (this as? Text)?.wert

        /** Die ganze Zahl darin, sonst null. */
        val alsZahl: Long? get() = (this as? Zahl)?.wert

        /**
         * In von, Boolean is stored as 1 or 0. Null and every other type, including Char and
         * BigDecimal, become Leer.
         */
        companion object {
            @JvmStatic
            fun text(wert: String): Wert = Text(wert)

            @JvmStatic
            fun zahl(wert: Long): Wert = Zahl(wert)

            @JvmStatic
            fun komma(wert: Double): Wert = Komma(wert)

            @JvmStatic
            fun leer(): Wert = Leer

            // Nimmt einen der Grundwerte auf; alles andere wird zu [Leer].
            @JvmStatic
            fun von(wert: Any?): Wert = when (wert) {
                is String -> Text(wert)
                is Int -> Zahl(wert.toLong())
                is Long -> Zahl(wert)
                is Short -> Zahl(wert.toLong())
                is Byte -> Zahl(wert.toLong())
                is Boolean -> Zahl(if (wert) 1L else 0L)
                is Double -> Komma(wert)
                is Float -> Komma(wert.toDouble())
                else -> Leer
            }
        }
    }

    // ------------------------------------------------------------- Schliessen

    // Loescht die Datenbank samt WAL-, SHM- und Journal-Dateien sowie den
    // Medien- und den PDF-Ordner.
    @JvmStatic
    fun loeschen() {
        synchronized(schlange) {
            // The handle is closed and cleared first, so the files are deleted without an open
            // connection, and later calls see NichtGeoeffnet until oeffnen runs again.
            griff?.close()
            griff = null
            val pfad = dateiPfad
            SQLiteDatabase.deleteDatabase(pfad)
            // The empty suffix covers the main file once more, in case deleteDatabase left it
            // behind. Missing files are skipped.
            listOf("", "-wal", "-shm", "-journal").forEach { anhang ->
                val datei = File(pfad.path + anhang)
                if (datei.exists()) {
                    datei.delete()
                }
            }
            // deleteRecursively also removes files that no database row refers to.
            medienOrdner.deleteRecursively()
            pdfOrdner.deleteRecursively()
        }
    }

    // Schliesst den Griff. Ein erneutes [oeffnen] danach ist erlaubt.
    @JvmStatic
    fun schliessen() {
        synchronized(schlange) {
            // A second call is harmless, because a null handle is skipped.
            griff?.close()
            griff = null
        }
    }

    // Der Ordner des Feldmoduls, wie ihn [FeldUmgebung] vorgibt.
    @JvmStatic
    val ordner: File get() = FeldUmgebung.ordner

    // Die Datei der Datenbank selbst.
    @JvmStatic
    val dateiPfad: File get() = File(ordner, "feld.sqlite")

    // Der Ordner der Medien-Dateien.
    @JvmStatic
    val medienOrdner: File get() = File(ordner, "medien")

    // Der Ordner fuer PDF-Dateien zum Lesen.
    @JvmStatic
    val pdfOrdner: File get() = File(ordner, "pdf-lesen")

    // Die Datei im Medienordner; von [gespeichert] zaehlt nur der Dateiname.
    @JvmStatic
    fun medienDatei(gespeichert: String): File =
        File(medienOrdner, File(gespeichert).name)

    // Der neueste Schemastand.
    const val SCHEMA_STAND: Int = 8
}
