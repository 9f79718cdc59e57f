package ru.velterel.timemvp.features.main.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.koin.android.ext.koin.androidContext
import org.koin.compose.KoinApplication
import ru.velterel.timemvp.core.appModule
import ru.velterel.timemvp.ui_theme.accentColor

/** Золотистая монета с ободком и бликом — как иконка валюты. */
private fun DrawScope.drawCoinIcon(gold: Color, goldEdge: Color) {
    val r = size.minDimension / 2f
    val c = Offset(size.width / 2f, size.height / 2f)
    drawCircle(color = gold, radius = r, center = c)
    drawCircle(
        color = goldEdge,
        radius = r,
        center = c,
        style = Stroke(width = 0.8.dp.toPx()),
    )
    // Блик
    drawCircle(
        color = Color.White.copy(alpha = 0.35f),
        radius = r * 0.35f,
        center = Offset(c.x - r * 0.28f, c.y - r * 0.28f),
    )
}

/**
 * Тонкий индикатор прокрутки: появляется при скролле, через ~0.6с автоматом исчезает.
 * Рисуется Canvas-ом.
 */
@Composable
private fun AttemptLogScrollbar(
    listState: androidx.compose.foundation.lazy.LazyListState,
    modifier: Modifier = Modifier,
) {
    val scrolling = listState.isScrollInProgress
    var visible by remember { mutableStateOf(false) }
    // Keyed on scrolling, so a new scroll cancels the pending 600 ms hide and the bar stays shown
    // while scrolling continues.
    LaunchedEffect(scrolling) {
        if (scrolling) visible = true
        else {
            delay(600)
            visible = false
        }
    }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 0.55f else 0f,
        animationSpec = tween(durationMillis = if (visible) 80 else 400),
        label = "attemptLogScrollbarAlpha",
    )
    // Once fully faded, the Canvas is dropped from composition, so it takes no width in the
    // layout.
    if (alpha <= 0f) return
    val thumbColor = MaterialTheme.colorScheme.accentColor
    Canvas(modifier = modifier.width(4.dp)) {
        val info = listState.layoutInfo
        val visibleItems = info.visibleItemsInfo
        val totalItems = info.totalItemsCount
        // With no laid-out items, the division below would be by zero, so nothing is drawn.
        if (visibleItems.isEmpty() || totalItems == 0) return@Canvas

        val firstVisible = visibleItems.first()
        val scrolledItemsFraction = firstVisible.index.toFloat() +
            (if (firstVisible.size > 0) (-firstVisible.offset).toFloat() / firstVisible.size else 0f)
        // Fraction of the list scrolled past, in items: e.g. first visible item index 10, offset
        // -30 of size 60 gives 10.5; over 100 items that is 0.105. Clamped so overscroll or a
        // stale layout never pushes the thumb out of the track.
        val offsetFraction = (scrolledItemsFraction / totalItems).coerceIn(0f, 1f)

        // Размер ползунка — пропорционально доле видимых строк от всех (клэмп, чтобы
        // ползунок не вырождался в точку на сильно длинных списках).
        val sizeFraction = (visibleItems.size.toFloat() / totalItems).coerceIn(0.08f, 1f)
        // The 24dp floor keeps the thumb grabbable by eye even when 8% of a short track is tiny.
        val thumbHeight = (size.height * sizeFraction).coerceAtLeast(24.dp.toPx())
        val trackHeight = size.height
        // The thumb moves only over the track minus its own height, so at fraction 1 its bottom
        // meets the track bottom; coerceAtLeast(0) covers a thumb taller than the track.
        val thumbTop = (trackHeight - thumbHeight).coerceAtLeast(0f) * offsetFraction

        // Тонкий трек
        drawRoundRect(
            color = thumbColor.copy(alpha = alpha * 0.18f),
            topLeft = Offset(0f, 0f),
            size = Size(size.width, trackHeight),
            cornerRadius = CornerRadius(size.width / 2f),
        )
        // Сам ползунок
        drawRoundRect(
            color = thumbColor.copy(alpha = alpha),
            topLeft = Offset(0f, thumbTop),
            size = Size(size.width, thumbHeight),
            cornerRadius = CornerRadius(size.width / 2f),
        )
    }
}


@Preview(showSystemUi = true)
@Composable
fun MainScreenPreview() {
    val ctx = LocalContext.current
    // The preview starts its own Koin with appModule so MainScreen can resolve its dependencies
    // outside the app.
    KoinApplication(application = { androidContext(ctx); modules(appModule) }) {
        MainScreen(currentPage = 0, onSelectPage = {})
    }
}
