package function

/** Converts one value into another. */
interface Transformer {
    fun apply(input: Any?): Any?
}
