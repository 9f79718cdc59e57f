package online.milalia.use_case

import android.content.Context

/** Hands the application context to view models. */
class ContextUseCase(val context: Context) {
    operator fun invoke(): Context = context
}
