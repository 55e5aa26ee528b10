package com.velmebex.express.core.data

/**
 * A value published through LiveData that is to be handled once: an observer re-subscribing
 * (e.g. after a configuration change) does not handle it again. The content may be null.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        internal set

    /** The content, whether or not it has been handled. */
    fun peekContent(): T = content
}
