/*
 * Adds two sections to the stats screen's lazy list: a pinned period header and a summary item.
 * Both register their on-screen bounds in the shared helpZones map, the header under
 * HelpTopic.STAT_PERIOD and the summary under HelpTopic.STAT_SUMMARY, through helpZoneDisposable
 * so help mode can find them. The header reads the selected period and AnalyticsData, builds a
 * label from the range for the current periodOffset, and sends every tap back through its
 * callbacks. It never changes the period, offset or help state itself.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import online.milalia.core.utils.PeriodFilter
import online.milalia.features.main.ui.helpZoneDisposable
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.ui_theme.getBaseBackgroundColor
import online.milalia.ui_theme.getBaseTextColor

// Sticky header with the period selector and, when the period has a label, chevrons to step through periods.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.stickyPeriodHeader(
  selectedPeriod: PeriodFilter,
  onSelectPeriod: (PeriodFilter) -> Unit,
  data: AnalyticsData,
  onShiftPeriod: (Int) -> Unit,
  helpMode: Boolean,
  onHelpToggle: () -> Unit,
  onQuestionRect: (Rect) -> Unit,
  helpZones: MutableMap<HelpTopic, Rect>,
) {
  // stickyHeader pins this column to the top while the list scrolls, so the opaque base background
  // keeps rows scrolling underneath from showing through.
  stickyHeader {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(getBaseBackgroundColor(MaterialTheme.colorScheme))
        .padding(vertical = 4.dp)
        .helpZoneDisposable(helpZones, HelpTopic.STAT_PERIOD),
    ) {
      PeriodPill(
        selectedPeriod = selectedPeriod,
        onSelectPeriod = onSelectPeriod,
        helpMode = helpMode,
        onHelpToggle = onHelpToggle,
        onQuestionRect = onQuestionRect,
      )
      // The label is null for ALL_TIME, and also for SESSION when no session number is selected;
      // either case hides the whole chevron row below.
      val label = when (selectedPeriod) {
        PeriodFilter.SESSION -> data.selectedSessionNumber?.let { "Session #$it" }
        // TODAY shows only the start of its range as a numeric date in the device locale.
        PeriodFilter.TODAY   -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
          .format(Date(selectedPeriod.rangeMsForOffset(data.periodOffset).first))
        PeriodFilter.WEEK    -> {
          // Month names use English regardless of device locale; with a start of 3 Mar and an
          // exclusive end of 10 Mar the label reads "3 Mar – 9 Mar".
          val fmt = SimpleDateFormat("d MMM", Locale.ENGLISH)
          val (s, e) = selectedPeriod.rangeMsForOffset(data.periodOffset)
          // The range end is exclusive, so the last shown day is one day before it.
          fmt.format(Date(s)) + " – " + fmt.format(Date(e - 86_400_000L))
        }
        // LLLL gives the full standalone month name, followed by the four-digit year of the range
        // start.
        PeriodFilter.MONTH   -> SimpleDateFormat("LLLL yyyy", Locale.ENGLISH)
          .format(Date(selectedPeriod.rangeMsForOffset(data.periodOffset).first))
        PeriodFilter.ALL_TIME -> null
      }
      if (label != null) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // A positive offset moves to an older period, a negative one to a newer period.
          PeriodShiftChevron("‹", enabled = data.hasOlderPeriod) { onShiftPeriod(1) }
          // The label text is drawn at 78% opacity of the base text color.
          BasicText(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp),
            style = labelStyle(
              size = 12.5.sp,
              weight = FontWeight.Medium,
              color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.78f),
            ),
          )
          PeriodShiftChevron("›", enabled = data.hasNewerPeriod) { onShiftPeriod(-1) }
        }
      }
    }
  }
}

/**
 * Wraps SummaryHeader in a Box so the help zone covers the whole summary, and passes helpMode
 * through unchanged.
 */
private fun LazyListScope.summaryItem(
  data: AnalyticsData,
  helpMode: Boolean,
  helpZones: MutableMap<HelpTopic, Rect>,
) {
  item {
    Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_SUMMARY)) {
      SummaryHeader(data, helpMode)
    }
  }
}
