package com.fenrilor.player

/**
 * Тап по пункту бокового списка: передаёт его индекс [i] в [onSelect].
 */
internal class SideListClick(

    private val onSelect: (Int) -> Unit,

    private val i: Int,

) : () -> Unit {

    override fun invoke() { onSelect(i) }

}
