/*
 * These are shared corner shapes for the theme, from small rounding up to a full circle.
 */
package ru.velterel.timemvp.ui_theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

val smallShape = RoundedCornerShape(8.dp)

val mediumShape = RoundedCornerShape(10.dp)

/**
 * The 100 dp radius exceeds half the height of most controls, so it gives fully rounded ends.
 */
val largeShape = RoundedCornerShape(100.dp)

val progressBarShape = RoundedCornerShape(4.dp)

val fullShape = CircleShape

/**
 * It is rounded only at the bottom; stacked under topMediumShape, the two form one 10 dp rounded
 * box.
 */
val bottomMediumShape = RoundedCornerShape(
    topStart = 0.dp,
    topEnd = 0.dp,
    bottomEnd = 10.dp,
    bottomStart = 10.dp
)

val topMediumShape = RoundedCornerShape(
    topStart = 10.dp,
    topEnd = 10.dp,
    bottomEnd = 0.dp,
    bottomStart = 0.dp
)
