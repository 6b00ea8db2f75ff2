package ch.talviro.feldmodul

/**
 * @name FeldUebersichtKeyLambda
 *
 * Der Keyblock der Übersicht: wendet den Schlüsselblock des Rufers auf das
 * Listenelement am gewünschten Zeilenindex an.
 *
 * @property key    "(Any?) -> Any?" - der Schlüsselblock des Rufers
 * @property items  "List<Any?>" - dieselbe Liste, aus der die Zelle gebaut wird
 * @return "Any? - der Schlüssel des gewünschten Zeilenindexes"
 */
class FeldUebersichtKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, the same list the cells are built from, or the lookup
     * throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any?
        = key(items[index])
}
