/*
 * Keeps app settings, quest progress and leaderboard identity in one private SharedPreferences
 * file, with one key per value and getter/put pairs around each key. Puts use apply, which changes
 * the in-memory map at once and writes to disk in the background; resetQuestProgressSync alone
 * uses commit. Getters return a default when the key is absent, some clamp to a range, and the
 * older ones turn a ClassCastException (the key holds another type) into LocalStorageException.
 * The balance pair is also mirrored in balanceFlow, which is seeded from storage at construction
 * and changed only by putBalance. Leaderboard identifiers are generated on first request and then
 * reused.
 */
package online.milalia.core.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.Hand
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.defaultAimTime
import online.milalia.core.utils.defaultBeatsPerSecond

/**
 * Concrete implementation of the application [LocalStorageServiceContract]
 */
class LocalStorageService(val context: Context) : LocalStorageServiceContract {

    /**
     * Name of the preferences file; changing it makes every getter read a different, initially
     * empty file, so all values fall back to their defaults.
     */
    private val appPreferences = "Application Preferences"
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(appPreferences, Context.MODE_PRIVATE)

    /**
     * Renaming any key string below leaves the old value unread under the old name, and the getter
     * returns its default instead.
     */
    private val soundOnKey = "soundOnKey"
    private val vibrationOnKey = "vibrationOnKey"
    private val beatsPerSecondKey = "beatsPerSecondKey"
    private val accuracyKey = "accuracyKey"
    private val aimTimeKey = "aimTimeKey"
    private val currentLevelId = "currentLevelId"
    private val currentTaskId = "currentTaskId"
    private val selectedHandKey = "selectedHandKey"
    private val questCurrentNKey = "questCurrentN"
    private val questCurrentToleranceMsKey = "questCurrentToleranceMs"
    private val questWindowAttemptsKey = "questWindowAttempts"
    private val questWindowWinsKey = "questWindowWins"
    private val questWindowMaxErrorMsKey = "questWindowMaxErrorMs"
    private val questWindowLastWinIndexKey = "questWindowLastWinIndex"
    private val questWindowFirstWinIndexKey = "questWindowFirstWinIndex"
    private val questWasIndulgedKey = "questWasIndulged"
    private val cheerUpsEnabledKey = "cheerUpsEnabled"
    private val celebrationSoundsEnabledKey = "celebrationSoundsEnabled"
    private val twinOutlineEnabledKey = "twinOutlineEnabled"
    private val showProgressBarKey = "showProgressBar"
    private val showNumericRunKey = "showNumericRun"
    private val barHalfWindowMsKey = "barHalfWindowMs"
    private val barScaleAutoKey = "barScaleAuto"
    private val balanceRedKey = "balanceRed"
    private val balanceBlueKey = "balanceBlue"
    /**
     * Seeded by calling getBalanceRed and getBalanceBlue during construction. preferences,
     * balanceRedKey and balanceBlueKey are therefore declared above this line, because property
     * initialisers run top to bottom. If they were moved below it, they would not yet be
     * initialised here.
     */
    private val _balanceFlow = MutableStateFlow(Pair(getBalanceRed(), getBalanceBlue()))
    /**
     * Read-only view that collectors observe; it emits a new (red, blue) pair after each
     * putBalance, and StateFlow skips the emission when the new pair equals the current one.
     */
    val balanceFlow: StateFlow<Pair<Int, Int>> = _balanceFlow
    private val touchCellMsKey = "touchCellMs"
    private val periodFilterKey = "periodFilter"
    private val scmRecalculatedV4Key = "scm_recalculated_v4"
    private val welcomeShownKey = "welcome_shown"
    private val playerIdKey = "leaderboardPlayerId"
    private val syncTokenKey = "leaderboardSyncToken"
    private val displayNameKey = "leaderboardDisplayName"
    private val lastSyncedAttemptIdKey = "leaderboardLastSyncedAttemptId"
    private val recordedMsResendKey = "leaderboardRecordedMsResendStarted"

    /**
     * Because apply updates memory immediately, a getSoundOn right after this call already sees
     * the new value, even before the disk write finishes.
     */
    override fun putSoundOn(value: Boolean) {
        preferences.edit().putBoolean(soundOnKey, value).apply()
    }

    override fun getSoundOn(): Boolean {
        try {
            return preferences.getBoolean(soundOnKey, false)
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putVibrationOn(value: Boolean) {
        preferences.edit().putBoolean(vibrationOnKey, value).apply()
    }

    override fun getVibrationOn(): Boolean {
        try {
            return preferences.getBoolean(vibrationOnKey, false)
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putBeatsPerSecond(value: Int) {
        preferences.edit().putInt(beatsPerSecondKey, value).apply()
    }

    override fun getBeatsPerSecond(): Int {
        try {
            // The default comes from defaultBeatsPerSecond, not from a literal here.
            return preferences.getInt(beatsPerSecondKey, defaultBeatsPerSecond)
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putAccuracy(value: Accuracy) {
        // Stores the enum position, so reordering or inserting Accuracy entries changes which
        // entry an already stored number maps to.
        preferences.edit().putInt(accuracyKey, value.ordinal).apply()
    }

    override fun getAccuracy(): Accuracy {
        try {
            // With nothing stored, index 1 yields the second Accuracy entry. The stored index must
            // be a valid ordinal, because entries[index] throws IndexOutOfBoundsException
            // otherwise, and only ClassCastException is converted here.
            val index = preferences.getInt(accuracyKey, 1)
            return Accuracy.entries[index]
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putAimTime(value: Int) {
        preferences.edit().putInt(aimTimeKey, value).apply()
    }

    override fun getAimTime(): Int {
        try {
            return preferences.getInt(aimTimeKey, defaultAimTime)
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putCurrentLevelId(value: Int) {
        preferences.edit().putInt(currentLevelId, value).apply()
    }

    override fun getCurrentLevelId(): Int {
        try {
            // Level and task default to 1, the same values resetQuestProgressSync writes.
            return preferences.getInt(currentLevelId, 1)
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putCurrentTaskId(value: Int) {
        preferences.edit().putInt(currentTaskId, value).apply()
    }

    override fun getCurrentTaskId(): Int {
        try {
            return preferences.getInt(currentTaskId, 1)
        } catch (exception: ClassCastException) {
            throw LocalStorageException()
        }
    }

    override fun putSelectedHand(value: Hand) {
        // Stores Hand.value rather than the ordinal, so reordering Hand entries is harmless, but
        // renaming a value string orphans what was saved.
        preferences.edit().putString(selectedHandKey, value.value).apply()
    }

    override fun getSelectedHand(): Hand {
        // Unlike the getters above, this never throws: both an unknown string and a wrongly typed
        // value fall back to Hand.RIGHT.
        return try {
            val value = preferences.getString(selectedHandKey, Hand.RIGHT.value)
            Hand.entries.firstOrNull { it.value == value } ?: Hand.RIGHT
        } catch (_: ClassCastException) {
            Hand.RIGHT
        }
    }

    override fun putQuestCurrentN(value: Int) {
        preferences.edit().putInt(questCurrentNKey, value).apply()
    }

    /**
     * The quest getters below have no ClassCastException handling, so a wrongly typed value
     * reaches the caller as ClassCastException. Returns -1 when nothing is stored, matching the
     * reset value.
     */
    override fun getQuestCurrentN(): Int = preferences.getInt(questCurrentNKey, -1)

    override fun putQuestCurrentToleranceMs(value: Int) {
        preferences.edit().putInt(questCurrentToleranceMsKey, value).apply()
    }

    override fun getQuestCurrentToleranceMs(): Int = preferences.getInt(questCurrentToleranceMsKey, 0)

    /**
     * Quest window counters all default to 0, the same values resetQuestProgressSync writes.
     */
    override fun putQuestWindowAttempts(value: Int) {
        preferences.edit().putInt(questWindowAttemptsKey, value).apply()
    }

    override fun getQuestWindowAttempts(): Int = preferences.getInt(questWindowAttemptsKey, 0)

    override fun putQuestWindowWins(value: Int) {
        preferences.edit().putInt(questWindowWinsKey, value).apply()
    }

    override fun getQuestWindowWins(): Int = preferences.getInt(questWindowWinsKey, 0)

    override fun putQuestWindowMaxErrorMs(value: Int) {
        preferences.edit().putInt(questWindowMaxErrorMsKey, value).apply()
    }

    override fun getQuestWindowMaxErrorMs(): Int = preferences.getInt(questWindowMaxErrorMsKey, 0)

    override fun putQuestWindowLastWinIndex(value: Int) {
        preferences.edit().putInt(questWindowLastWinIndexKey, value).apply()
    }

    override fun getQuestWindowLastWinIndex(): Int = preferences.getInt(questWindowLastWinIndexKey, 0)

    override fun putQuestWindowFirstWinIndex(value: Int) {
        preferences.edit().putInt(questWindowFirstWinIndexKey, value).apply()
    }

    override fun getQuestWindowFirstWinIndex(): Int = preferences.getInt(questWindowFirstWinIndexKey, 0)

    override fun putQuestWasIndulged(value: Boolean) {
        preferences.edit().putBoolean(questWasIndulgedKey, value).apply()
    }

    override fun getQuestWasIndulged(): Boolean = preferences.getBoolean(questWasIndulgedKey, false)

    /**
     * Display and feedback options default to true, so they are on until a put stores false. The
     * expression-bodied puts return the Unit from Editor.apply.
     */
    override fun getCheerUpsEnabled(): Boolean = preferences.getBoolean(cheerUpsEnabledKey, true)
    override fun putCheerUpsEnabled(value: Boolean) = preferences.edit().putBoolean(cheerUpsEnabledKey, value).apply()

    override fun getCelebrationSoundsEnabled(): Boolean = preferences.getBoolean(celebrationSoundsEnabledKey, true)
    override fun putCelebrationSoundsEnabled(value: Boolean) = preferences.edit().putBoolean(celebrationSoundsEnabledKey, value).apply()

    override fun getTwinOutlineEnabled(): Boolean = preferences.getBoolean(twinOutlineEnabledKey, true)
    override fun putTwinOutlineEnabled(value: Boolean) = preferences.edit().putBoolean(twinOutlineEnabledKey, value).apply()

    override fun getShowProgressBar(): Boolean = preferences.getBoolean(showProgressBarKey, true)
    override fun putShowProgressBar(value: Boolean) = preferences.edit().putBoolean(showProgressBarKey, value).apply()

    /**
     * Clamped on both read and write. For example, put(5000) stores 3000, put(2) stores 10, and a
     * value written outside this class is also pulled into 10..3000 when read.
     */
    override fun getBarHalfWindowMs(): Int = preferences.getInt(barHalfWindowMsKey, 100).coerceIn(10, 3000)
    override fun putBarHalfWindowMs(value: Int) = preferences.edit().putInt(barHalfWindowMsKey, value.coerceIn(10, 3000)).apply()

    override fun getBarScaleAuto(): Boolean = preferences.getBoolean(barScaleAutoKey, true)
    override fun putBarScaleAuto(value: Boolean) = preferences.edit().putBoolean(barScaleAutoKey, value).apply()

    override fun getBalanceRed(): Int = preferences.getInt(balanceRedKey, 0)
    override fun getBalanceBlue(): Int = preferences.getInt(balanceBlueKey, 0)
    /**
     * Both ints go through one editor and one apply, so the pair is written together. The flow is
     * updated after apply, so a collector that then calls getBalanceRed reads the new value from
     * memory.
     */
    override fun putBalance(red: Int, blue: Int) {
        preferences.edit()
            .putInt(balanceRedKey, red)
            .putInt(balanceBlueKey, blue)
            .apply()
        _balanceFlow.value = Pair(red, blue)
    }

    /**
     * Float setting with default 4, clamped to 0.5..20 on read and write. For example, 0.1 becomes
     * 0.5 and 25 becomes 20.
     */
    override fun getTouchCellMs(): Float = preferences.getFloat(touchCellMsKey, 4f).coerceIn(0.5f, 20f)
    override fun putTouchCellMs(value: Float) = preferences.edit().putFloat(touchCellMsKey, value.coerceIn(0.5f, 20f)).apply()

    override fun getShowNumericRun(): Boolean = preferences.getBoolean(showNumericRunKey, true)
    override fun putShowNumericRun(value: Boolean) = preferences.edit().putBoolean(showNumericRunKey, value).apply()

    /**
     * Keeps one counter per trigger name under a key built from that name. For the same name, the
     * first call returns 0 and stores 1, the next returns 1 and stores 2, and so on. The counter
     * is never wrapped here, so mapping it onto a phrase list is left to the caller. At
     * Int.MAX_VALUE, the +1 overflows to Int.MIN_VALUE.
     */
    override fun nextCheerUpPhraseIndex(triggerName: String): Int {
        val key = "cheerup_phrase_idx_$triggerName"
        val current = preferences.getInt(key, 0)
        preferences.edit().putInt(key, current + 1).apply()
        return current
    }

    override fun getPeriodFilter(): PeriodFilter {
        val value = preferences.getInt(periodFilterKey, PeriodFilter.SESSION.ordinal)
        // getOrNull makes a stored ordinal outside the current entries fall back to SESSION
        // instead of throwing.
        return PeriodFilter.entries.getOrNull(value) ?: PeriodFilter.SESSION
    }

    override fun putPeriodFilter(value: PeriodFilter) {
        preferences.edit().putInt(periodFilterKey, value.ordinal).apply()
    }

    /**
     * One-way flag: markScmRecalculated sets it to true, and nothing in this class sets it back to
     * false.
     */
    override fun isScmRecalculated(): Boolean = preferences.getBoolean(scmRecalculatedV4Key, false)

    override fun isWelcomeShown(): Boolean = preferences.getBoolean(welcomeShownKey, false)

    /**
     * One-way flag as well; nothing here clears it, so isWelcomeShown stays true after the first
     * call.
     */
    override fun markWelcomeShown() {
        preferences.edit().putBoolean(welcomeShownKey, true).apply()
    }

    override fun markScmRecalculated() {
        preferences.edit().putBoolean(scmRecalculatedV4Key, true).apply()
    }

    /**
     * Writes synchronously (commit).
     */
    override fun resetQuestProgressSync(accuracy: Accuracy) {
        // Puts level and task back to 1, stores the given accuracy and restores every quest key to
        // its getter default (N to -1, the rest to 0 or false). Sound, balance, display options
        // and leaderboard data are left untouched. commit blocks until the disk write finishes,
        // and its Boolean result is discarded.
        preferences.edit().putInt(currentLevelId, 1).putInt(currentTaskId, 1).putInt(accuracyKey, accuracy.ordinal).putInt(questCurrentNKey, -1).putInt(questCurrentToleranceMsKey, 0).putInt(questWindowAttemptsKey, 0).putInt(questWindowWinsKey, 0).putInt(questWindowMaxErrorMsKey, 0).putInt(questWindowLastWinIndexKey, 0).putInt(questWindowFirstWinIndexKey, 0).putBoolean(questWasIndulgedKey, false).commit()
    }

    /**
     * Creates a random UUID string only when none is stored; every later call returns the stored
     * one.
     */
    override fun getOrCreatePlayerId(): String {
        val existing = preferences.getString(playerIdKey, null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        preferences.edit().putString(playerIdKey, fresh).apply()
        return fresh
    }

    override fun getOrCreateSyncToken(): String {
        val existing = preferences.getString(syncTokenKey, null)
        if (existing != null) return existing
        // Same scheme as the player id, but with the hyphens removed, which leaves 32 hex
        // characters.
        val fresh = UUID.randomUUID().toString().replace("-", "")
        preferences.edit().putString(syncTokenKey, fresh).apply()
        return fresh
    }

    override fun getDisplayName(): String? = preferences.getString(displayNameKey, null)
    override fun putDisplayName(value: String?) {
        // The scope-function apply groups the edits on the editor, and the trailing Editor.apply()
        // saves them. Null or whitespace-only input removes the key, so getDisplayName then
        // returns null.
        preferences.edit().apply {
            if (value.isNullOrBlank()) remove(displayNameKey) else putString(displayNameKey, value)
        }.apply()
    }
    /**
     * Defaults to 0 when nothing is stored.
     */
    override fun getLastSyncedAttemptId(): Int = preferences.getInt(lastSyncedAttemptIdKey, 0)
    override fun putLastSyncedAttemptId(value: Int) =
        preferences.edit().putInt(lastSyncedAttemptIdKey, value).apply()
    override fun isRecordedMsResendStarted(): Boolean = preferences.getBoolean(recordedMsResendKey, false)
    /**
     * One-way flag; nothing here resets it to false.
     */
    override fun markRecordedMsResendStarted() {
        preferences.edit().putBoolean(recordedMsResendKey, true).apply()
    }
}
