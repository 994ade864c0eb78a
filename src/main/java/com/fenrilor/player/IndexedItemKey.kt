package com.fenrilor.player

/**
 * key для LazyListScope.itemsIndexed: вызывает [key] с индексом и элементом.
 */
class IndexedItemKey(

    private val key: (Int, Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(i, items[i])

}
