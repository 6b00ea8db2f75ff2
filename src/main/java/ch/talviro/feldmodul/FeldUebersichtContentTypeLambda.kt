package ch.talviro.feldmodul

/**
 * @name FeldUebersichtContentTypeLambda
 *
 * Der Typblock der Übersicht: wendet den Auswahlblock des Rufers auf das
 * Listenelement am gewünschten Zeilenindex an.
 *
 * @property contentType    "(Any?) -> Any?" - der Typblock des Rufers
 * @property items          "List<Any?>" - dieselbe Liste, aus der die Zelle gebaut wird
 * @return "Any? - der Zelltyp des gewünschten Zeilenindexes"
 */
class FeldUebersichtContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index has to stay within items; both blocks must read the same list so type and cell
     * describe the same row.
     */
    override fun invoke(index: Int): Any?
        = contentType(items[index])
}
