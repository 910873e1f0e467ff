package com.example.sns.ui.main

// Top-level: type de contenu d'un item de la liste, résolu par index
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
