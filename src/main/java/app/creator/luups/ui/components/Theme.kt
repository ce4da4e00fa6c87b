/*
 * Defines the app's Material 3 look: one bundled font used in every typography slot at fixed
 * sizes, and a light color scheme taken from LuupsColors. LuupsTheme applies both to its content
 * through MaterialTheme. colorFromHex turns hex strings into colors and is what ProjectTheme uses
 * when resolving project colors.
 */
package app.creator.luups.ui.components

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.creator.luups.R

val LuupsFontFamily: FontFamily = FontFamily(Font(R.font.jamonosn_regular))

/**
 * Every slot shares the font and zero letter spacing. Only titleSmall differs in weight, as
 * semibold.
 */
private val LuupsTypography = Typography(
    displayLarge = luupsTextStyle(57),
    displayMedium = luupsTextStyle(45),
    displaySmall = luupsTextStyle(34),
    headlineLarge = luupsTextStyle(32),
    headlineMedium = luupsTextStyle(28),
    headlineSmall = luupsTextStyle(24),
    titleLarge = luupsTextStyle(22),
    titleMedium = luupsTextStyle(20),
    titleSmall = luupsTextStyle(17, FontWeight.SemiBold),
    bodyLarge = luupsTextStyle(17),
    bodyMedium = luupsTextStyle(16),
    bodySmall = luupsTextStyle(13),
    labelLarge = luupsTextStyle(15),
    labelMedium = luupsTextStyle(12),
    labelSmall = luupsTextStyle(11),
)

/**
 * Content on primary and secondary is white, and both background and surface use LuupsColors.text
 * for their content. Muted covers secondary, variant text and outlines.
 */
private val LuupsColorScheme = lightColorScheme(
    primary = LuupsColors.accent,
    onPrimary = Color.White,
    secondary = LuupsColors.muted,
    onSecondary = Color.White,
    background = LuupsColors.background,
    onBackground = LuupsColors.text,
    surface = LuupsColors.surface,
    onSurface = LuupsColors.text,
    onSurfaceVariant = LuupsColors.muted,
    outline = LuupsColors.muted,
)

/** Parse a Luups hex color ("#ff8800"), falling back to [fallback]. */
fun colorFromHex(hex: String?, fallback: Color): Color {
    val trimmed = hex?.trim() ?: return fallback
    // Only the exact "#RRGGBB" form is accepted. Three-digit codes, eight-digit codes with alpha,
    // and color names all return the fallback.
    if (!trimmed.startsWith("#")) return fallback
    val clean = trimmed.drop(1)
    if (clean.length != 6) return fallback
    val value = clean.toLongOrNull(16) ?: return fallback
    // The channels are shifted out of the parsed value; "#ff8800" gives red 255/255 = 1.0, green
    // 136/255 ≈ 0.533 and blue 0. No alpha is passed, so the color is fully opaque.
    return Color(
        red = ((value shr 16) and 0xFF) / 255f,
        green = ((value shr 8) and 0xFF) / 255f,
        blue = (value and 0xFF) / 255f,
    )
}

private fun luupsTextStyle(size: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontFamily = LuupsFontFamily, fontSize = size.sp, fontWeight = weight, letterSpacing = 0.sp)

@Composable
fun LuupsTheme(content: @Composable () -> Unit) {
    // Content inside this call reads the Luups colors and typography from MaterialTheme.
    // Per-project colors from ProjectTheme are not applied here.
    MaterialTheme(
        colorScheme = LuupsColorScheme,
        typography = LuupsTypography,
        content = content,
    )
}
