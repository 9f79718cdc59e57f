package online.milalia.core.utils

/**
 * Конфигурация одной миссии (Level / Task).
 *
 * Основные поля:
 * - levelId, taskId — семантика квеста (для валидации/UI).
 * - victory — ONE_ONLY / TWO_IN_N / THREE_IN_N / TWO_IN_ROW / THREE_IN_ROW.
 * - maxAttemptsDefault — лимит попыток по умолчанию (для X_N).
 * - adaptiveT — адаптация тайм-аута в X_ROW.
 * - adaptiveN — адаптация N (влияет только на режимы X_N).
 * - accuracy — точность вывода (см. Accuracy).
 *
 * Доп. поля:
 * - congratulationDescription — текст для экрана поздравления.
 */
class Quest(
    val levelId: Int,
    val taskId: Int,
    val victory: Victory,
    val accuracy: Accuracy,

    // X_N: дефолтные лимиты
    val maxAttemptsDefault: Int?,

    /** Стартовый тайм-аут X_ROW */
    val toleranceMsDefault: Int,

    // Настройки адаптации
    val adaptiveN: Boolean,
    val adaptiveT: Boolean,
    val adaptiveNStep: Int = 33,     // шаг адаптации N
    val toleranceStepsCap: Int = 3,

    // отображение на экранах
    val congratulationDescription: String?,
)
