/*
 * Renders the leaderboard page: a card for editing the player's display name, a row of sort
 * options and a panel listing ranked players, all read from one state object held by a view model
 * that Koin provides. Every user action becomes a LeaderboardContract event sent through setEvent,
 * and the children only receive the state plus plain callbacks. A Refresh event goes out when the
 * pager's current page is 1, and again from the error panel's retry link. The list is ordered
 * inside RowsPanel from the state's sort and descending fields on each recomposition, so the row
 * order is derived here rather than stored in the state.
 */
package online.milalia.features.leaderboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.androidx.compose.koinViewModel
import online.milalia.features.leaderboard.domain.entity.LeaderboardRow
import online.milalia.features.leaderboard.domain.entity.LeaderboardSort
import online.milalia.features.leaderboard.domain.entity.sortedBestFirst
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.getAccentColor
import online.milalia.ui_theme.getBaseBackgroundColor
import online.milalia.ui_theme.getBaseTextColor
import java.util.Locale
import kotlin.text.replace
import kotlin.text.take

// Solid panel background
private val panelBg = Color(0xFF1A1A1A)

@Composable
fun LeaderboardScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit // unused here
) {
    val viewModel = koinViewModel<LeaderboardViewModel>()
    // The state is read on every recomposition.
    val state = viewModel.viewState.value
    // Wraps the view model call so the child composables get plain lambdas and never hold the view
    // model itself.
    val setEvent: (LeaderboardContract.Event) -> Unit =
        { viewModel.setEvent(it) }

    // Refresh whenever this page becomes active.
    LaunchedEffect(currentPage) {
        // The refresh only fires while this screen sits at page index 1. The effect is keyed on
        // currentPage, so it re-runs every time the page changes, and returning to page 1 reloads
        // the rows again.
        if (currentPage == 1) {
            setEvent(LeaderboardContract.Event.Refresh)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(getBaseBackgroundColor(MaterialTheme.colorScheme)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this column all the height left inside the outer column, and
        // verticalScroll lets the three panels scroll within that space when they are taller than
        // the screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = Dimens.horizontalPadding,
                    vertical = Dimens.verticalPadding
                ),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            NameCard(
                state = state,
                onValueChange = { setEvent(LeaderboardContract.Event.NameInputChanged(it)) },
                onSave = { setEvent(LeaderboardContract.Event.SaveName) }
            )
            // Tapping a sort only sends SelectSort; the list reorders once the view model puts the
            // new value into state.sort, because RowsPanel sorts from that field.
            SortToggle(
                selected = state.sort,
                onSelect = { setEvent(LeaderboardContract.Event.SelectSort(it)) }
            )
            RowsPanel(
                state = state,
                onRetry = { setEvent(LeaderboardContract.Event.Refresh) }
            )
            // Together with the 14.dp item spacing, this leaves an 18.dp gap under RowsPanel,
            // before the bottom padding.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Edits the display name; text changes and Save are sent up as events, and the field shows only
 * what state.nameInput holds, so typed text appears once the view model stores it.
 */
@Composable
private fun NameCard(
    state: LeaderboardContract.State,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit
) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val accent = getAccentColor(MaterialTheme.colorScheme)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(panelBg)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BasicText(
            text = "YOUR NAME",
            style = TextStyle(color = textColor.copy(alpha = 0.63f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF2A2A2A))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Box draws its children on top of each other, so this placeholder sits under the
                // empty text field and disappears as soon as any character is stored.
                if (state.nameInput.isEmpty()) {
                    BasicText(
                        text = "Anonymous",
                        style = TextStyle(color = textColor.copy(alpha = 0.43f), fontSize = 14.sp)
                    )
                }
                BasicTextField(
                    value = state.nameInput,
                    onValueChange = { onValueChange(it.take(24)) },
                    textStyle = TextStyle(color = textColor, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(accent)
                )
            }
            // Sends SaveName with no argument, so the view model must save from its own nameInput
            // rather than from anything passed here.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(accent)
                    .clickable(onClick = onSave)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                BasicText(
                    text = "Save",
                    style = TextStyle(color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                )
            }
        }
        // An empty status falls back to the helper text, so clearing nameStatus back to ""
        // restores the hint.
        val status = state.nameStatus
        BasicText(
            // Shows the status message when present, otherwise the helper text.
            text = status.ifEmpty { "Shown next to your rank below. Leave blank to keep your auto-assigned name." },
            style = TextStyle(color = textColor.copy(alpha = 0.53f), fontSize = 11.sp)
        )
    }
}

/**
 * Draws one pill per sort option, highlighting the one equal to selected and reporting taps
 * through onSelect.
 */
@Composable
private fun SortToggle(selected: LeaderboardSort, onSelect: (LeaderboardSort) -> Unit) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val accent = getAccentColor(MaterialTheme.colorScheme)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(panelBg)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Options appear in enum declaration order, and each gets weight 1f, so the four sorts
        // split the row into equal quarters.
        LeaderboardSort.entries.forEach { sort ->
            val isActive = (sort == selected)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (isActive) accent.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable { onSelect(sort) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                BasicText(
                    text = sort.label,
                    style = TextStyle(
                        color = if (isActive) accent else textColor.copy(alpha = 0.53f),
                        fontSize = 11.sp,
                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
                    )
                )
            }
        }
    }
}

/**
 * Shows a spinner, an error with retry, an empty message or the ranked rows, depending on the
 * state.
 */
@Composable
private fun RowsPanel(state: LeaderboardContract.State, onRetry: () -> Unit) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val accent = getAccentColor(MaterialTheme.colorScheme)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(panelBg)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BasicText(
            text = "LEADERBOARD",
            style = TextStyle(color = textColor.copy(alpha = 0.63f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        )
        // Branches are checked in order, so loading wins over error and error wins over an empty
        // list; a state with loading and error both true shows only the spinner.
        when {
            state.loading -> Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = accent)
            }
            // The retry link sends Refresh, the same event the page switch sends.
            state.error -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                BasicText(
                    text = "Could not reach the leaderboard right now.",
                    style = TextStyle(color = textColor.copy(alpha = 0.63f), fontSize = 13.sp)
                )
                // Inlined Retry button — both text + clickable on the same Modifier
                BasicText(
                    text = "Try again",
                    style = TextStyle(color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    modifier = Modifier.clickable(onClick = onRetry)
                )
            }
            // Reached only when neither loading nor error is set, so an empty list from a failed
            // load shows the error instead of this message.
            state.rows.isEmpty() -> BasicText(
                text = "No players yet — be the first!",
                style = TextStyle(color = textColor.copy(alpha = 0.63f), fontSize = 13.sp)
            )
            else -> {
                // The rank number comes from the position in the displayed list, so when
                // descending is false the reversed list still numbers its top row 1, even though
                // that row is last by the chosen sort.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The picked sort orders the rows best first; descending off reverses them.
                    state.rows.sortedBestFirst(state.sort)
                        .let { if (state.descending) it else it.asReversed() }
                        .forEachIndexed { i, row ->
                        LeaderboardRowItem(
                            index = i,
                            row = row,
                            sort = state.sort,
                            mine = (row.playerId == state.myPlayerId)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one ranked row: a fixed-width rank, the name taking the remaining width and the sort's
 * metric at the right end.
 */
@Composable
private fun LeaderboardRowItem(index: Int, row: LeaderboardRow, sort: LeaderboardSort, mine: Boolean) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val accent = getAccentColor(MaterialTheme.colorScheme)
    // The metric shown follows the active sort; this when has no else, so adding a LeaderboardSort
    // entry will not compile until it gets a branch here.
    val metric = when (sort) {
        LeaderboardSort.SC -> formatOneDecimal(row.scTotal)
        // format without a Locale uses the device's default locale, so the decimal mark can differ
        // from the dot that formatOneDecimal fixes.
        LeaderboardSort.HITRATE -> "%.1f%%".format(row.hitRatePct)
        // toInt truncates toward zero, so a combined score of 87.9 shows as 87.
        LeaderboardSort.COMBINED -> row.combinedScore.toInt().toString()
        // For levelId 3 and taskId 7 this shows L3.7.
        LeaderboardSort.LEVEL -> "L${row.levelId}.${row.taskId}"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (mine) accent.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The 28.dp width keeps names aligned no matter whether the rank has one or two digits.
        BasicText(
            text = "${index + 1}",
            style = TextStyle(
                color = textColor.copy(alpha = 0.53f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            ),
            modifier = Modifier.width(28.dp)
        )
        // A null display name shows as Anonymous, and the player's own row adds " (you)", e.g.
        // "Anonymous (you)".
        BasicText(
            text = (row.displayName ?: "Anonymous") + if (mine) " (you)" else "",
            style = TextStyle(
                color = if (mine) accent else textColor,
                fontSize = 13.sp,
                fontWeight = if (mine) FontWeight.Bold else FontWeight.Normal
            ),
            modifier = Modifier.weight(1f)
        )
        BasicText(
            text = metric,
            style = TextStyle(color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * Formats a value with one decimal place and thousands groups separated by spaces.
 */
private fun formatOneDecimal(v: Double): String {
    // Fixed locale so the grouping separator is always a comma and the decimal point a dot.
    val raw = "%,.1f".format(Locale.US, v)
    // Commas from the US format become spaces: 1234567.89 gives "1,234,567.9" and then "1 234
    // 567.9", and -1234.56 gives "-1 234.6".
    return raw.replace(",", " ")
}
