/*
 * Disregards the item, so every project card shares one null content type.
 */
package app.creator.luups.ui.screens

// Default content type for project card items: always null.
internal object ProjectCardsListDefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
