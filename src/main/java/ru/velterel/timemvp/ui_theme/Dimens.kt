/*
 * These are fixed dp sizes for paddings, controls and icons, kept in one object. @Stable tells
 * Compose the values do not change, so reads of them need no recomposition tracking.
 */
package ru.velterel.timemvp.ui_theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.dp

object Dimens {
    @Stable
    val appTitleHeight = 50.dp

    @Stable
    val textInputHeight = 36.dp

    @Stable
    val textInputWidth = 70.dp

    @Stable
    val labelWidth = 10.dp

    @Stable
    val standartPadding = 16.dp

    /**
     * It has the same 16 dp as standartPadding, but the two are separate values and can be changed
     * independently.
     */
    @Stable
    val horizontalPadding = 16.dp

    @Stable
    val verticalPadding = 10.dp

    @Stable
    val largeVerticalPadding = 16.dp

    @Stable
    val smallPadding = 6.dp

    /**
     * It is the same 100 dp as the radius of largeShape in ShapersKt.
     */
    @Stable
    val largeShape = 100.dp

    @Stable
    val logoSize = 100.dp

    @Stable
    val mainButtonHeight = 200.dp

    @Stable
    val buttonHeight = 36.dp

    @Stable
    val buttonWidth = 46.dp

    @Stable
    val largeButtonWidth = 150.dp

    @Stable
    val toggleHeight = 20.dp

    @Stable
    val toggleWidth = 46.dp

    @Stable
    val statisticRowSpace = 20.dp

    @Stable
    val iconSize = 24.dp

    @Stable
    val appSpinner = 54.dp
}
