/*
 * Keeps one composable lambda that draws the play drawable at 16dp, labeled "Play" for
 * accessibility services.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import online.milalia.R

internal object ComposableSingletons_BottomNavBarKt {
  /**
   * As a val in an object, the same lambda instance is reused by every caller.
   */
  val playIcon: @Composable () -> Unit = {
    Image(painter = painterResource(id = R.drawable.ic_play_t),
          contentDescription = "Play", modifier = Modifier.size(16.dp))
  }
}
