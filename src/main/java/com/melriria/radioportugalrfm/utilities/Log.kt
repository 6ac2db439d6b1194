package com.melriria.radioportugalrfm.utilities

/**
 * Accepts log calls but produces no output; the tag is ignored.
 */
object Log {
    fun log(tag: String?, message: String?) {
        // Nothing is written; a null message is still rejected
        message!!
    }
}
