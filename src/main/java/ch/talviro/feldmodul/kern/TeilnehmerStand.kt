package ch.talviro.feldmodul.kern

/**
 * Teilnehmerliste einer Sitzung: abhaken, zusammenfuehren, als JSON schreiben und lesen und
 * in die Zeilen umrechnen, die angezeigt werden.
 */
object TeilnehmerStand {

    /** Obergrenze der Teilnehmerliste. */
    const val HOECHSTZAHL = 100

    enum class Status(val rohwert: String) {
        anwesend("anwesend"),
        entschuldigt("entschuldigt")
    }

    /** Ein Teilnehmer; der Name ist der Schluessel. */
    data class Person @JvmOverloads constructor(
        val name: String,
        val firma: String = "",
        val kuerzel: String = "",
        val status: Status = Status.anwesend
    ) {
        /**
         * Keeps name, company and abbreviation and replaces only the status.
         */
        internal fun mit(status: Status): Person = Person(name, firma, kuerzel, status)
    }

    /** Eine Anzeigezeile. ausProjekt ist wahr fuer Personen aus der Projektliste. */
    data class Zeile(
        val person: Person,
        /** null bedeutet: in der Projektliste, aber nicht abgehakt. */
        val status: Status?,
        val ausProjekt: Boolean
    )

    /** Name als Schluessel: Gross-/Kleinschreibung und Randleerzeichen zaehlen nicht. */
    @JvmStatic
    fun schluessel(name: String): String = name.trim().lowercase()

    /**
     * Nicht in der Liste: mit status aufnehmen, solange die Liste nicht voll ist.
     * Schon mit demselben Status drin: entfernen. Sonst: Status setzen.
     */
    @JvmStatic
    fun umschalten(liste: List<Person>, person: Person, status: Status): List<Person> {
        val idx = liste.indexOfFirst { schluessel(it.name) == schluessel(person.name) }
        if (idx < 0) {
            // A full list is returned unchanged, with no error, so the caller cannot tell whether
            // the toggle took effect.
            if (liste.size >= HOECHSTZAHL) return liste
            return liste + person.mit(status)
        }
        /**
         * Checking the same status a second time unchecks the person. Example: anwesend checked,
         * toggled with anwesend, removed; toggled with entschuldigt, only the status changes.
         */
        if (liste[idx].status == status) return liste.toMutableList().also { it.removeAt(idx) }
        return liste.toMutableList().also { it[idx] = liste[idx].mit(status) }
    }

    /** Nimmt die Person mit getrimmten Feldern auf, sofern der Name nicht leer, die Liste nicht
     *  voll und der Name noch nicht drin ist. */
    @JvmStatic
    fun hinzufuegen(liste: List<Person>, person: Person): List<Person> {
        val name = person.name.trim()
        if (name.isEmpty() || liste.size >= HOECHSTZAHL) return liste
        val getrimmt = Person(name, person.firma.trim(), person.kuerzel.trim(), person.status)
        // The duplicate test uses the key, so "Anna" and " anna " count as the same person and the
        // first entry wins.
        if (liste.any { schluessel(it.name) == schluessel(name) }) return liste
        return liste + getrimmt
    }

    /** Entfernt alle Eintraege mit diesem Namen. */
    @JvmStatic
    fun entfernen(liste: List<Person>, name: String): List<Person> =
        liste.filter { schluessel(it.name) != schluessel(name) }

    @JvmStatic
    fun status(liste: List<Person>, name: String): Status? =
        liste.firstOrNull { schluessel(it.name) == schluessel(name) }?.status

    /**
     * Ergaenzt die Geraeteliste um die Serverpersonen, die dort noch fehlen, bis HOECHSTZAHL.
     * Wer in zuletztVomServer stand, aber nicht mehr auf dem Geraet ist, gilt als entfernt und
     * wird nicht wieder aufgenommen. Ohne zuletztVomServer faellt nichts weg.
     */
    @JvmStatic
    @JvmOverloads
    fun zusammenfuehren(geraet: List<Person>, server: List<Person>, zuletztVomServer: List<Person>? = null): List<Person> {
        // Keys that were on the server last time but are missing from the device count as deleted
        // there. Example: last server state {A, B}, device {A}, server {A, B, C} gives {A, C}.
        val weg = if (zuletztVomServer == null) emptySet<String>() else {
            val bekannt = geraet.map { schluessel(it.name) }.toSet()
            zuletztVomServer.map { schluessel(it.name) }.filter { it !in bekannt }.toSet()
        }
        // The device entries keep their place and their status; server entries are only appended
        // after them and never overwrite one.
        val drin = geraet.map { schluessel(it.name) }.toMutableSet()
        val stand = geraet.toMutableList()
        for (p in server) {
            // Auf dem Geraet Entfernte bleiben weg.
            if (schluessel(p.name) in drin || schluessel(p.name) in weg) continue
            // Stops at the first server entry that would exceed the cap instead of skipping it, so
            // entries later in the server list are not considered either.
            if (stand.size >= HOECHSTZAHL) break
            drin.add(schluessel(p.name))
            stand.add(p)
        }
        return stand
    }

    /** Rohgestalt fuer JSON, hoechstens HOECHSTZAHL Eintraege. */
    @JvmStatic
    fun alsRohliste(liste: List<Person>): List<Map<String, Any?>> = liste.take(HOECHSTZAHL).map {
        mapOf("name" to it.name, "company" to it.firma, "abbreviation" to it.kuerzel, "status" to it.status.rohwert)
    }

    @JvmStatic
    fun alsJSON(liste: List<Person>): String = MiniJSON.jsonText(alsRohliste(liste)) ?: "[]"

    @JvmStatic
    fun ausJSON(text: String?): List<Person> =
        rohAusText(text)?.let { ausRohliste(it) } ?: emptyList()

    /** Nimmt eine schon gelesene Liste von Woerterbuechern oder einen JSON-Text. */
    @JvmStatic
    fun rohliste(wert: Any?): List<Map<String, Any?>>? {
        // A list that has already been parsed is tried first; any other type except text gives
        // null.
        alsWoerterbuchliste(wert)?.let { return it }
        val text = wert as? String ?: return null
        return rohAusText(text)
    }

    @JvmStatic
    fun ausRohliste(roh: List<Map<String, Any?>>): List<Person> {
        val stand = mutableListOf<Person>()
        val drin = mutableSetOf<String>()
        for (eintrag in roh) {
            val name = (eintrag["name"] as? String)?.trim() ?: ""
            // Leerer Name nicht aufnehmen — er waere kein Schluessel und liesse sich nicht anhaken.
            if (name.isEmpty() || schluessel(name) in drin) continue
            // Empty and duplicate names are skipped before the cap check, so they take no slot out
            // of the hundred.
            if (stand.size >= HOECHSTZAHL) break
            drin.add(schluessel(name))
            // exakt entschuldigt, sonst anwesend
            val status = if (eintrag["status"] == Status.entschuldigt.rohwert) Status.entschuldigt else Status.anwesend
            stand.add(
                Person(
                    name = name,
                    firma = eintrag["company"] as? String ?: "",
                    kuerzel = eintrag["abbreviation"] as? String ?: "",
                    status = status
                )
            )
        }
        return stand
    }

    /**
     * Zuerst die Projektpersonen mit ihrem Status aus stand, danach die uebrigen Personen aus
     * stand. Jeder Name erscheint nur einmal.
     */
    @JvmStatic
    fun zeilen(projektPersonen: List<Person>, stand: List<Person>): List<Zeile> {
        val zeilen = mutableListOf<Zeile>()
        val drin = mutableSetOf<String>()
        for (p in projektPersonen) {
            // Project persons with empty or whitespace-only names produce no row; in the second
            // loop the empty key is not filtered out.
            if (schluessel(p.name).isEmpty() || schluessel(p.name) in drin) continue
            drin.add(schluessel(p.name))
            // A project person's status comes only from the checked list; if they are not in it
            // the row gets null and stays unchecked.
            val abgehakt = stand.firstOrNull { schluessel(it.name) == schluessel(p.name) }
            zeilen.add(Zeile(person = p, status = abgehakt?.status, ausProjekt = true))
        }
        for (p in stand) {
            // Whoever is already shown as a project person appears only once, with the status from
            // the project row.
            if (schluessel(p.name) in drin) continue
            drin.add(schluessel(p.name))
            zeilen.add(Zeile(person = p, status = p.status, ausProjekt = false))
        }
        return zeilen
    }

    @JvmStatic
    fun zusammenfassung(liste: List<Person>): String {
        if (liste.isEmpty())
            return "Noch niemand abgehakt. Ohne Haken nennt die KI nur, wer im Gespr\u00e4ch vorkommt."
        val anwesende = liste.count { it.status == Status.anwesend }
        // Everyone who is not anwesend is counted as excused; with only two statuses the sum
        // always equals the list size.
        val entschuldigte = liste.size - anwesende
        return if (entschuldigte == 0) "$anwesende anwesend" else "$anwesende anwesend, $entschuldigte entschuldigt"
    }

    // --- JSON ohne Android-Abhaengigkeit ----------------------------------------------------------

    /** Leerer, fehlender oder ungueltiger Text ergibt null. */
    private fun rohAusText(text: String?): List<Map<String, Any?>>? =
        if (text.isNullOrEmpty()) null else alsWoerterbuchliste(MiniJSON.jsonLesen(text))

    /** Nur eine Liste von Woerterbuechern mit Textschluesseln, sonst null. */
    private fun alsWoerterbuchliste(wert: Any?): List<Map<String, Any?>>? {
        val liste = wert as? List<*> ?: return null
        val erg = ArrayList<Map<String, Any?>>(liste.size)
        for (el in liste) {
            val m = el as? Map<*, *> ?: return null
            val wb = LinkedHashMap<String, Any?>()
            // A single non-text key rejects the whole list, not just that entry.
            for ((k, v) in m) wb[k as? String ?: return null] = v
            erg.add(wb)
        }
        return erg
    }
}
