/*
 * Resolves the text, accent and background colors for a project from either its settings or a feed
 * page theme. Any missing or unparsable hex field falls back to the matching neutral color through
 * colorFromHex, so a null source gives a value equal to neutral.
 */
package app.creator.luups.ui.components

import androidx.compose.ui.graphics.Color

import app.creator.luups.models.FeedPage
import app.creator.luups.models.ProjectInfo

data class ProjectTheme(
    val text: Color,
    val accent: Color,
    val background: Color,
) {
    companion object {
        val neutral = ProjectTheme(LuupsColors.text, LuupsColors.accent, LuupsColors.background)

        fun from(settings: ProjectInfo.Settings?) = ProjectTheme(
            text = colorFromHex(settings?.textColor, neutral.text),
            accent = colorFromHex(settings?.accentColor, neutral.accent),
            background = colorFromHex(settings?.bgColor, neutral.background),
        )

        fun from(theme: FeedPage.Theme?) = ProjectTheme(
            text = colorFromHex(theme?.textColor, neutral.text),
            accent = colorFromHex(theme?.accentColor, neutral.accent),
            background = colorFromHex(theme?.bgColor, neutral.background),
        )

        /**
         * These operators let callers write ProjectTheme(settings) or ProjectTheme(theme) like a
         * constructor call. A bare null argument matches both overloads, so it needs a typed value
         * to compile.
         */
        operator fun invoke(settings: ProjectInfo.Settings?) = from(settings)

        operator fun invoke(theme: FeedPage.Theme?) = from(theme)
    }
}
