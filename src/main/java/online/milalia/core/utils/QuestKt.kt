/*
 * Holds a fixed table of fifteen quests, five tasks for each of levels 1 to 3, with the timing
 * accuracy set per level: deciseconds, centiseconds, then milliseconds. The two lookups below only
 * read this list. List order matters because the first quest doubles as the fallback for an
 * unknown level and task pair. Level 3 row tasks raise toleranceStepsCap to 9, and the other
 * quests keep the default of 3.
 */
@file:JvmName("QuestKt")

package online.milalia.core.utils

/**
 * Attempt limit used by every TWO_IN_N and THREE_IN_N quest and by the level 2 and 3 row quests.
 * Every ONE_ONLY quest and the level 1 row quests pass null instead.
 */
private val defaultMaxAttempts = 33

/**
 * Список квестов:
 * - Уровень 1 (deciseconds): X_1_ONLY, 2/3_IN_N + Adaptive_N, 2/3_IN_ROW (без тайм-аута).
 * - Уровень 2 (centiseconds): X_1_ONLY, 2/3_IN_N + Adaptive_N, 2/3_IN_ROW (+ Adaptive_T, tol=0).
 * - Уровень 3 (milliseconds): X_1_ONLY (без тайм-аута и без лимита N), 2/3_IN_N (+ Adaptive_N),
 *   2/3_IN_ROW (+ Adaptive_T, tol=0).
 *
 * Все лимиты N по умолчанию — 33.
 */
val questList = listOf(
    // ---------- LEVEL 1 — deciseconds ----------
    Quest(1, 1, Victory.ONE_ONLY, Accuracy.DECISECONDS,
        maxAttemptsDefault = null,
        toleranceMsDefault = 0, adaptiveT = false, adaptiveN = false,
        congratulationDescription = null
    ),
    Quest(1, 2, Victory.TWO_IN_N, Accuracy.DECISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = true, // без тайм-аута
        toleranceMsDefault = 0, adaptiveT = false,
        congratulationDescription = null
    ),
    Quest(1, 3, Victory.THREE_IN_N, Accuracy.DECISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = true,
        toleranceMsDefault = 0, adaptiveT = false,
        congratulationDescription = null
    ),
    Quest(1, 4, Victory.TWO_IN_ROW, Accuracy.DECISECONDS,
        maxAttemptsDefault = null, adaptiveN = false,
        toleranceMsDefault = 0, adaptiveT = false, // без тайм-аута, N не используется
        congratulationDescription = null
    ),
    Quest(1, 5, Victory.THREE_IN_ROW, Accuracy.DECISECONDS,
        maxAttemptsDefault = null, adaptiveN = false,
        toleranceMsDefault = 0, adaptiveT = false, // без тайм-аута, N не используется
        congratulationDescription = "You are at Level 2 Now!"
    ),

    // ---------- LEVEL 2 — centiseconds ----------
    Quest(2, 1, Victory.ONE_ONLY, Accuracy.CENTISECONDS,
        maxAttemptsDefault = null,
        toleranceMsDefault = 0, adaptiveT = false, adaptiveN = false,
        congratulationDescription = null
    ),
    Quest(2, 2, Victory.TWO_IN_N, Accuracy.CENTISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = true,
        toleranceMsDefault = 0, adaptiveT = false,
        congratulationDescription = null
    ),
    Quest(2, 3, Victory.THREE_IN_N, Accuracy.CENTISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = true,
        toleranceMsDefault = 0, adaptiveT = false,
        congratulationDescription = null
    ),
    Quest(2, 4, Victory.TWO_IN_ROW, Accuracy.CENTISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = false,
        toleranceMsDefault = 0, adaptiveT = true,
        congratulationDescription = null
    ),
    Quest(2, 5, Victory.THREE_IN_ROW, Accuracy.CENTISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = false,
        toleranceMsDefault = 0, adaptiveT = true,
        congratulationDescription = "You are at Level 3 Now!"
    ),

    // ---------- LEVEL 3 — milliseconds ----------
    Quest(3, 1, Victory.ONE_ONLY, Accuracy.MILLISECONDS,
        maxAttemptsDefault = null,
        toleranceMsDefault = 0, adaptiveT = false, adaptiveN = false,
        congratulationDescription = "You feel the millisecond!"
    ),
    Quest(3, 2, Victory.TWO_IN_N, Accuracy.MILLISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = true,
        toleranceMsDefault = 0, adaptiveT = false,
        congratulationDescription = "Two milliseconds nailed!"
    ),
    Quest(3, 3, Victory.THREE_IN_N, Accuracy.MILLISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = true,
        toleranceMsDefault = 0, adaptiveT = false,
        congratulationDescription = "Three in a window — fantastic!"
    ),
    Quest(3, 4, Victory.TWO_IN_ROW, Accuracy.MILLISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = false,
        toleranceMsDefault = 0, adaptiveT = true, adaptiveNStep = 33, toleranceStepsCap = 9,
        congratulationDescription = "Two milliseconds in a row — incredible!"
    ),
    Quest(3, 5, Victory.THREE_IN_ROW, Accuracy.MILLISECONDS,
        maxAttemptsDefault = defaultMaxAttempts, adaptiveN = false,
        toleranceMsDefault = 0, adaptiveT = true, adaptiveNStep = 33, toleranceStepsCap = 9,
        congratulationDescription = "You are the best!"
    )
)


/**
 * Возвращает Quest по levelId и taskId. Если не найдено — возвращает первый квест.
 */
fun getCurrentQuest(levelId: Int, taskId: Int): Quest {
    // Takes the first match, so a duplicated pair would resolve to the earlier entry. An unknown
    // pair such as level 4, task 1 matches nothing and yields level 1, task 1, the ONE_ONLY
    // deciseconds quest.
    return questList.firstOrNull { it.levelId == levelId && it.taskId == taskId }
        ?: questList.first()
}

/**
 * Возвращает количество тасков в уровне.
 */
fun getTasksCountForLevel(levelId: Int): Int {
    // Counts list entries rather than reading a stored size, so levels 1 to 3 each give 5 and any
    // other id, such as 0, gives 0.
    return questList.count { it.levelId == levelId }
}
