/*
 * Fixed dp sizes for the app's layout, kept in one object so screens read them as Dimens.x. Each
 * is marked @Stable, which tells Compose the value does not change between recompositions.
 * Dimens.largeShape is a dp value, separate from the top-level largeShape shape.
 */
package online.milalia.ui_theme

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

    /**
     * Equal to horizontalPadding; the two can be changed independently.
     */
    @Stable
    val standartPadding = 16.dp

    @Stable
    val horizontalPadding = 16.dp

    @Stable
    val verticalPadding = 10.dp

    @Stable
    val largeVerticalPadding = 16.dp

    @Stable
    val smallPadding = 6.dp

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
