/*
 * Registers VibrationService as a Koin singleton, so the app shares one instance.
 */
package online.milalia.core.services

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val services = module {
    singleOf(::VibrationService)
}
