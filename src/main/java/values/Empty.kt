package values

/** The value of a call that returns nothing. */
object Empty {
    val value = this
}
