package ru.velterel.timemvp.features.main.ui

import ru.velterel.timemvp.core.ViewEvent
import ru.velterel.timemvp.core.ViewSideEffect
import ru.velterel.timemvp.core.ViewState
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.ButtonResultType
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.ErrorPattern
import ru.velterel.timemvp.core.utils.Hand
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.core.utils.StopWatchCycle
import ru.velterel.timemvp.core.utils.questList
import ru.velterel.timemvp.database.SessionDatabaseModel
import ru.velterel.timemvp.features.main.domain.BalanceSide
import ru.velterel.timemvp.features.main.domain.DistribBucket
import ru.velterel.timemvp.features.main.domain.FailCardData
import ru.velterel.timemvp.features.main.domain.QuestCompletionStats
import ru.velterel.timemvp.features.main.domain.SessionComparisonStats

/**
 * Groups everything the main screen exchanges with its logic. State is what is drawn, Event is
 * what happened, and Effect is a one-off action that is not kept in state.
 */
object MainContract {

    /**
     * Immutable screen state, so every change makes a new instance through copy and equality
     * checks can tell when anything changed. The start and end times default to -1, which stands
     * for a time not yet recorded rather than a real clock reading. The default quest is read from
     * questList[0] each time a State is built with no quest given, so an empty questList makes
     * even a plain State() throw. A tolerance of zero milliseconds and an empty tolerance string
     * both mean no tolerance, so the two fields must be kept in step. A subquest step of 0 means
     * the main quest. The four awaiting flags are separate booleans, and nothing in this type
     * stops more than one from being true at once; whoever builds a new state must clear the ones
     * that no longer apply. The attempts, displayed attempts and log buffer are three independent
     * lists, so updating one never changes the others.
     */
    data class State(
        val yourAnr: String = "",
        val attempts: List<SessionStatisticItemState> = emptyList(),
        val accuracy: Accuracy = Accuracy.MILLISECONDS,
        val taskTitle: String = "",
        val stopWatchState: StopWatchCycle = StopWatchCycle.ON_START,
        val startTime: Long = -1,
        val endTime: Long = -1,
        val showWelcome: Boolean = false,
        val currentSession: SessionDatabaseModel? = null,
        val displayGreetingView: Boolean = false,
        val greetingViewText: String = "",
        /** Заполнено после сохранения завершённой сессии. null = нет данных. */
        val questCompletionStats: ru.velterel.timemvp.features.main.domain.QuestCompletionStats? = null,
        /** true — после завершения Сессии/Контракта ждём ввода «Ура» перед просмотром результатов */
        val awaitingHurray: Boolean = false,
        /** true — карточка Fail поймана, ждём нажатия кнопки результата */
        val awaitingFailResult: Boolean = false,
        /** true — Контракт сдан, ждём нажатия кнопки результата или «Ура» */
        val awaitingSessionResult: Boolean = false,
        /** true — контракт ещё не сдан (промежуточное состояние), ждём нажатия */
        val awaitingContractionResult: Boolean = false,

        // ── Серенити и текущий квест ──────────────────────────────────────
        /** Текущий квест (подквест или первый квест по умолчанию) */
        val currentQuest: Quest = ru.velterel.timemvp.core.utils.questList[0],
        /** Активная рука (для HAND_CHANGE) */
        val selectedHand: ru.velterel.timemvp.core.utils.Hand = ru.velterel.timemvp.core.utils.Hand.RIGHT,
        /** Суммарный баланс RED − BLUE за всё время */
        val totalSerenityBalance: Double = 0.0,
        /** Изменение Серенити сегодня */
        val todaySerenityDelta: Double = 0.0,
        /** Количество RED-исходов */
        val redCount: Int = 0,
        /** Количество BLUE-исходов */
        val blueCount: Int = 0,
        /** Текущая сторона баланса. NEUTRAL = нет цвета. */
        val balanceSide: BalanceSide = BalanceSide.NEUTRAL,

        // ── Типичные итоги ────────────────────────────────────────────────
        /** Количество True Three-событий за фильтр */
        val trueThreeCount: Int = 0,
        /** Доля True Three */
        val trueThreeHitRate: Double = 0.0,
        /** Геометрическое среднее ранних — ±Early (ms) */
        val geomMeanEarlyMs: Double = 0.0,
        /** Геометрическое среднее поздних — ±Late (ms) */
        val geomMeanLateMs: Double = 0.0,
        /** Геометрическое среднее абсолютного смещения (ms) */
        val geomMeanAbsoluteOffsetMs: Double = 0.0,
        /** Верхняя граница гистограммы в мс */
        val scaleMaxMs: Double = 200.0,
        /** Корзины распределения для гистограммы */
        val distribBuckets: List<ru.velterel.timemvp.features.main.domain.DistribBucket> = emptyList(),
        /** Текущий фильтр периода (по умолчанию — Сессия) */
        val periodFilter: ru.velterel.timemvp.core.utils.PeriodFilter = ru.velterel.timemvp.core.utils.PeriodFilter.SESSION,

        // ── Результат кнопки и лог ────────────────────────────────────────

        /** Тип результата нажатия кнопки. NONE = нет уведомления. */
        val buttonResultType: ru.velterel.timemvp.core.utils.ButtonResultType = ru.velterel.timemvp.core.utils.ButtonResultType.NONE,

        /** Попытки, показываемые на экране. */
        val displayedAttempts: List<SessionStatisticItemState> = emptyList(),
        /** Буфер лога попыток в порядке нажатий. */
        val logBuffer: List<SessionStatisticItemState> = emptyList(),

        // ── ErrorCounters ─────────────────────────────────────────────────
        val errorPattern: ru.velterel.timemvp.core.utils.ErrorPattern
        = ru.velterel.timemvp.core.utils.ErrorPattern.NONE,

        // ── CheerUpSystem ─────────────────────────────────────────────────
        /** Текущий активный триггер */
        val cheerUpTrigger: ru.velterel.timemvp.core.utils.CheerUpTrigger
        = ru.velterel.timemvp.core.utils.CheerUpTrigger.NONE,
        /** Специфичный текст CheerUp для показа */
        val cheerUpSpecificText: String = "",
        /** Общий текст CheerUp */
        val cheerUpGeneralText: String = "",
        /** Оставшиеся попытки для отображения CheerUp */
        val cheerUpAttemptsLeft: Int = 0,

        // ── Pending trigger (выжидаем паузу перед показом) ────────────────
        /** Триггер, который ждёт паузу перед показом */
        val pendingCheerUpTrigger: ru.velterel.timemvp.core.utils.CheerUpTrigger
        = ru.velterel.timemvp.core.utils.CheerUpTrigger.NONE,
        /** Pending с пометкой «через N циклов» */
        val pendingCheerUpInNGapNote: Boolean = false,



        val twinShotVisible: Boolean = false,
        val itWasCloseVisible: Boolean = false,
        /** true = показывается метка соседнего выстрела */
        val neighborShotVisible: Boolean = false,

        // ── Сравнение сессий ──────────────────────────────────────────────────
        /** Данные для блока сравнения между сессиями. null — нет данных. */
        val sessionComparisonStats: ru.velterel.timemvp.features.main.domain.SessionComparisonStats? = null,

        // ── Паспорт квеста ────────────────────────────────────────────────────
        /** Aim активного квеста в единицах квеста (с / % / ft). */
        val questAimStr: String          = "3.0",
        /** Допуск СОБ в единицах квеста — пустая строка = без допуска. */
        val questToleranceStr: String    = "",
        /** Допуск СОБ в мс, с учётом единиц. Ноль = без допуска. */
        val questToleranceMs: Int        = 0,
        /** true — активен подквест. */
        val questIsSubquest: Boolean     = false,
        /** Текущий шаг подквеста. 0 — основной квест. */
        val questSubStep: Int            = 0,
        /** Граница окна после Done!. null — окна нет. */
        val questWindowLimit: Int?       = null,

        // Половина ширины авто-полоски вокруг aim, в мс.
        val autoBarHalfMs: Int           = 150,

        // ── Fail-карточка ─────────────────────────────────────────────────
        val displayFailCard: Boolean     = false,
        val failCardData: ru.velterel.timemvp.features.main.domain.FailCardData? = null,
    ) : ViewState
    /**
     * Events - это действия пользователя или системы, которые могут изменить состояние экрана.
     * Они представляют собой «Что произошло?»
     */
    sealed class Event : ViewEvent {
        /** Событие переключения кнопки таймера (Старт/Стоп). */
        sealed class StopWatchButton : Event() {
            /** Нажатие: touchWallMs — время по настенным часам, touchUptimeMs — по uptime. */
            data class Press(
                val touchWallMs: Long,
                val touchUptimeMs: Long,
            ) : StopWatchButton()
        }
        /** Событие нажатия кнопки закрытия на лейбле приветствия. */
        sealed class GreetingView : Event() {
            /**
             * A data object, so there is a single instance with readable toString and value
             * equality. It can be matched with a plain is or == check and carries no payload.
             */
            data object Close : GreetingView()
        }
        /** Событие нажатия кнопки закрытия на Fail-карточке. */
        sealed class FailCard : Event() {
            /**
             * A singleton with no payload, in the same form as GreetingView.Close. The two are
             * different types, so a when over Event has to handle each one on its own.
             */
            data object Close : FailCard()
        }

        /** Пользователь закрыл приветственное окно */
        data object DismissWelcome : Event()

        /** Пользователь закрыл CheerUp-лейбл */
        data object DismissCheerUp : Event()

        /**
         * Sent when the screen comes back into focus. It carries no data, so a handler must take
         * whatever it needs from the current state.
         */
        data object OnScreenActive : Event()        // экран вернулся в фокус
        /**
         * Sent when the screen goes to the background. Paired with OnScreenActive, so any work
         * stopped here should be resumed there.
         */
        data object OnScreenInactive : Event()      // экран ушёл в фон

        /** Пользователь переключил руку в recording controls. */
        data class SelectHand(val hand: Hand) : Event()

        /** Пользователь переключил период на дашборде */
        data class SelectPeriod(val filter: PeriodFilter) : Event()
    }
    /**
     * Effects - это одноразовые события, которые не являются частью состояния.
     * Они представляют собой «Что нужно сделать?»
     * Например, показать Toast, или выполнить навигацию.
     */
    sealed class Effect : ViewSideEffect
}
