/*
 * Shared corner shapes for theme components, from small rounded corners up to fully round ones.
 */
package online.milalia.ui_theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

val smallShape = RoundedCornerShape(8.dp)
val mediumShape = RoundedCornerShape(10.dp)
/**
 * A 100.dp corner radius makes most components fully rounded at the ends.
 */
val largeShape = RoundedCornerShape(100.dp)
val progressBarShape = RoundedCornerShape(4.dp)

val fullShape = CircleShape

val bottomMediumShape = RoundedCornerShape(
    bottomStart = 10.dp,
    bottomEnd = 10.dp
)

val topMediumShape = RoundedCornerShape(
    topStart = 10.dp,
    topEnd = 10.dp
)
