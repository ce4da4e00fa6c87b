/*
 * Builds route strings from a fixed prefix, a slash, and then the given ref or slug unchanged.
 */
package app.creator.luups

object Routes {
    const val SCANNER = "scanner"

    fun project(ref: String) = "project/$ref"

    fun feed(ref: String) = "feed/$ref"

    fun upload(ref: String) = "upload/$ref"

    fun myFeedMedia(slug: String) = "myfeed/$slug"
}
