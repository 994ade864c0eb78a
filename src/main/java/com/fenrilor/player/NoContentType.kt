package com.fenrilor.player

object NoContentType : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null

}
