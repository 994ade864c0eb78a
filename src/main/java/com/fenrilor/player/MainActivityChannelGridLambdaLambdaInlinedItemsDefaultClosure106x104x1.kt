package com.fenrilor.player

object MainActivityChannelGridLambdaLambdaInlinedItemsDefaultClosure106x104x1 : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null

}
