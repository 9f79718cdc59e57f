package ru.velterel.timemvp.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.ui_theme.getBaseTextColor

@Composable
private fun DiagramTotalsRow(
    totalCount: Int,
    totalScm: Double,
    modifier: Modifier = Modifier,
) {
    val textColor = MaterialTheme.colorScheme.getBaseTextColor()
    // Labels are dimmer than values (0.63 against 0.90 alpha) so the numbers stand out.
    val seriesLabelColor = textColor.copy(alpha = 0.63f)
    val seriesValueColor = textColor.copy(alpha = 0.90f)
    val seriesLabelStyle = TextStyle(
        color = seriesLabelColor,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
    val seriesValueStyle = TextStyle(
        color = seriesValueColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    val cnt = totalCount.toString()
    // Values of 100 or more drop the fraction to keep the column narrow: 123.456 shows as "123",
    // 12.345 as "12.35". The format follows the default locale, so the decimal separator may be a
    // comma.
    val scm = if (totalScm >= 100.0) {
        String.format("%.0f", totalScm)
    } else {
        String.format("%.2f", totalScm)
    }
    // SpaceBetween pins the count column to the start edge and the coin total to the end edge; the
    // uneven padding (12dp start, 4dp end) offsets them.
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText("Total tries", style = seriesLabelStyle)
            BasicText(cnt, style = seriesValueStyle)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The coin icon stands in for a text label above the total, so it is kept small, at
            // 9dp, to sit at about label height.
            CoinIcon(modifier = Modifier.size(9.dp))
            BasicText(scm, style = seriesValueStyle)
        }
    }
}

@Composable
private fun CoinIcon(
    modifier: Modifier = Modifier,
) {
    val gold = Color(0xFFE0B341)
    val goldEdge = Color(0xFFB8901F)
    Canvas(modifier = modifier) {
        coinIconDraw(gold, goldEdge, this)
    }
}

private fun mainScreenHelpTopicSet(helpTopic: MutableState<HelpTopic?>, topic: HelpTopic) {
    setHelpTopic(helpTopic, topic)
}

/**
 * Turning help mode off also clears the selected topic, so a stale topic is not shown when help
 * mode is entered again.
 */
private fun mainScreenHelpOff(
    helpMode: MutableState<Boolean>,
    helpTopic: MutableState<HelpTopic?>,
) {
    setHelpMode(helpMode, false)
    setHelpTopic(helpTopic, null)
}

private fun mainScreenGreetingClose(onEvent: (MainContract.Event) -> Unit) {
    onEvent(MainContract.Event.GreetingView.Close)
}
