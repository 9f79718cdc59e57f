/*
 * Help-zone identifiers, used as keys in the zone map that HelpTapZoneDisposable clears.
 */
package ru.velterel.timemvp.features.main.ui

/**
 * Идентификатор зоны справки.
 */
enum class HelpTopic {
    QUEST_PANEL, STOPWATCH, LOG, DISTRIBUTION, GEOM_MEAN,
    STAT_PERIOD, STAT_SUMMARY, STAT_CHANCE, STAT_GEOM, STAT_RANGE, STAT_PACE, STAT_SESSIONS
}
