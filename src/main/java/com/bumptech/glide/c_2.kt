package com.bumptech.glide

/** Wraps a result as the Dart side reads it: a one-element list. */
object c_2 {
    fun u(result: Any?): List<Any?> = listOf(result)
}
