/*
 * Ignores its argument, so every item gets the same null content type.
 */
package app.creator.luups.ui.screens

// Default content type for brand list items: always null.
internal object BrandListDefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
