/*
 * Adapts an item key function to the index-based form lazy lists take.
 */
package com.fenrilor.player

class ItemKey(

    private val key: (Any?) -> Any,

    private val items: List<Any?>,

) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])

}
