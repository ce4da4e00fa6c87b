/*
 * A content-type function that returns null for every item it gets.
 */
package app.creator.luups.ui.screens

object CommentsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
