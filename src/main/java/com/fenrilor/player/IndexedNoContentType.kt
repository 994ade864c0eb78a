/*
 * Index-based content type that is null for every valid index and throws when the index is out of
 * range.
 */
package com.fenrilor.player

class IndexedNoContentType(

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {

        items[i]  // bounds-check

        return null

    }

}
