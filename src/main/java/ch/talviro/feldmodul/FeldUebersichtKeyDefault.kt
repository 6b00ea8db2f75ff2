package ch.talviro.feldmodul

/**
 * @name FeldUebersichtKeyDefault
 *
 * Der vorgegebene Typblock der Übersicht: ohne eigenen Auswahlblock liefert
 * er für jeden Posten `null`.
 *
 * @return "null" beim Anfordern des Zelltyps
 */
object FeldUebersichtKeyDefault : (Any?) -> Any? {
    /**
     * Returning null for every item leaves all rows with the same null value, so the list treats
     * them as one shared kind.
     */
    override fun invoke(item: Any?): Any? = null
}
