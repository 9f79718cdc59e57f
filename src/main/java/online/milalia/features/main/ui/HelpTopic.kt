/*
 * Keys for help zones; a tap selects one of these or null.
 */
package online.milalia.features.main.ui

enum class HelpTopic {
    QUEST_PANEL, STOPWATCH, LOG, DISTRIBUTION, GEOM_MEAN,
    STAT_PERIOD, STAT_SUMMARY, STAT_CHANCE, STAT_GEOM, STAT_RANGE, STAT_PACE, STAT_SESSIONS,
    RANKS_NAME, RANKS_TABLE,
}
