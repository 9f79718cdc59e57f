/*
 * Wraps the device's default vibrator with two fixed one-shot pulses. The vibrator is looked up
 * once, when the service is built, and cancel stops whatever pulse is running.
 */
package online.milalia.core.services

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class VibrationService(private val context: Context) {
    /**
     * The arguments are the duration in milliseconds and an amplitude from 1 to 255, so heavy
     * lasts twice as long as tick and runs at full strength.
     */
    private val tickEffect = VibrationEffect.createOneShot(50, 200)
    private val heavyEffect = VibrationEffect.createOneShot(100, 255)

    private val vibrator: Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    fun tick() {
        vibrator.vibrate(tickEffect)
    }

    fun heavy() {
        vibrator.vibrate(heavyEffect)
    }

    fun cancel() {
        vibrator.cancel()
    }
}
