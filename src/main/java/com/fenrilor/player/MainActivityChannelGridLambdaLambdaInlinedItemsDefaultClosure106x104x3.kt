package com.fenrilor.player

class MainActivityChannelGridLambdaLambdaInlinedItemsDefaultClosure106x104x3(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])

}
