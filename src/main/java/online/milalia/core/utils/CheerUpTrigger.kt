package online.milalia.core.utils

/**
 * CheerUpTrigger — identifies which milestone produced a cheer-up event,
 * so the appropriate text is shown.
 */
enum class CheerUpTrigger {
    /**
     * Produces no text in CheerUpMessages.specificText.
     */
    NONE,
    /**
     * Also produces an empty text and no opener.
     */
    AFTER_SESSION,
    AFTER_QUEST,          // a quest was cleared
    AFTER_LEVEL,          // a level was cleared
    AFTER_GAME,           // all 15 quests completed (game done)
    // Sub-quest (eased quest) transitions
    AFTER_SUBQUEST_ENTER,
    AFTER_SUBQUEST_DEEPER,
    AFTER_SUBQUEST_CAPPED,
    AFTER_SUBQUEST_STALLED,
    AFTER_SUBQUEST_STEPBACK,
    AFTER_SUBQUEST_TO_BASELINE,
    AFTER_SIMPLIFIED_QUEST_DONE,
}
