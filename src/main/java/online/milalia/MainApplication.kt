package online.milalia

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import online.milalia.core.appModule
import online.milalia.core.services.services
import online.milalia.core.telemetry.CrashReporter

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        GlobalContext.startKoin {
            androidContext(this@MainApplication)
            modules(
                appModule,
                services,
            )
        }
        // Крэш-сборщик ставится ГЛОБАЛЬНО — до первого composition, чтобы ловить и краши в UI. //
        installCrashReporting()
    }

    // Ставит обработчик непойманных исключений: записать и отпустить (не подавляя системное
    // поведение — краш останется видимым). CrashReporter достаётся из Koin заранее, при установке. //
    private fun installCrashReporting() {
        // Resolved once at install time rather than inside the handler, so a crash does not depend
        // on a Koin lookup. This requires startKoin to have run first.
        val crashReporter = GlobalContext.get().get<CrashReporter>()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { crashReporter.recordException(throwable) }
            // Chaining to the previous handler keeps the default crash behaviour. If no handler
            // was set, nothing more runs.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
