/*
 * Adapts an item content-type function to the index-based form lazy lists take.
 */
package com.fenrilor.player

class ItemContentType(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])

}
