/*
 * Turns a grid index into the key that the key function returns for items at that index.
 */
package ch.talviro.feldmodul

class FeldFotosAnsichtKeyLookupAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}
