/*
 * Turns a grid index into the content type that contentType returns for items at that index.
 */
package ch.talviro.feldmodul

class FeldFotosAnsichtContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
