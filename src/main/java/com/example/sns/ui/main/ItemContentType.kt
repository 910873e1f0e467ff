package com.example.sns.ui.main

// The content type of a list item, looked up by its index
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the lookup is not
     * bounds-checked.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
