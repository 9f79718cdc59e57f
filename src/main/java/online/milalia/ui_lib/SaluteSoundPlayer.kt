package online.milalia.ui_lib

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sounds of [SaluteCelebration]: a short opening tone when the salute starts and a pop on every
 * rocket launch. The salute's own sound files are not in the repository, so system tones play.
 */
@Suppress("UNUSED_PARAMETER")
class SaluteSoundPlayer(context: Context) {
    private var tones: ToneGenerator? = null

    fun load() {
        if (tones == null) {
            // ToneGenerator throws when the audio system has no free track; the salute stays mute.
            tones = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }.getOrNull()
        }
    }

    fun release() {
        tones?.release()
        tones = null
    }

    fun startAmbient(scope: CoroutineScope) {
        scope.launch { tones?.startTone(ToneGenerator.TONE_PROP_PROMPT, 300) }
    }

    fun playSalute() {
        tones?.startTone(ToneGenerator.TONE_PROP_BEEP2, 120)
    }
}
