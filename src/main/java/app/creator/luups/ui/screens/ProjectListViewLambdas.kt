/*
 * Keeps the project list screen's fixed slot content as lambdas stored once in a singleton object,
 * so every composition passes the same instances instead of building new ones. Those with a
 * RowScope receiver can only be handed to slots whose content runs inside a Row, such as button
 * bodies; the others fit plain slots.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsRadius

/**
 * Composable slot lambdas used by the project list screen.
 */
internal object ProjectListViewLambdas {
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = LuupsColors.text)
    }
    val plusText: @Composable RowScope.() -> Unit = {
        Text("+", color = LuupsColors.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The icon has a null content description, so accessibility services read only the "Scan" text
     * beside it.
     */
    val scanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(LuupsIcon.scan, contentDescription = null, modifier = Modifier.size(22.dp), tint = LuupsColors.accent)
        Spacer(Modifier.width(6.dp))
        Text("Scan", color = LuupsColors.accent, fontSize = 16.sp)
    }
    /**
     * Fills the whole slot in the error color, clipped to the tile radius so its corners match the
     * tiles; CenterEnd keeps the trash icon at the trailing edge.
     */
    val swipeRemoveBackground: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(LuupsRadius.tile)).background(MaterialTheme.colorScheme.error),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Icon(
                LuupsIcon.trash,
                contentDescription = "Remove project",
                modifier = Modifier.padding(end = 20.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.onError,
            )
        }
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = LuupsColors.accent, fontSize = 16.sp)
    }
    /**
     * Without a RowScope receiver it fits slots that take a plain composable.
     */
    val projectCodeLabel: @Composable () -> Unit = { Text("Project code") }
}
