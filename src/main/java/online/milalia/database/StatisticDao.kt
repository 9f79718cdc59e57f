/*
 * Read-only Room queries that turn stored attempts and sessions into statistics: win and loss
 * counts, error averages, time totals, day counts and an export listing. Most queries judge an
 * attempt by its error, the absolute difference between its duration (endTime − startTime) and the
 * aim. An error under 1000 ms is a win ("blue"), 1000 ms or more is a loss ("red"), and under 200
 * ms is a "true three". Callers pass aimTime, except in queries that fix the aim at 3000 ms.
 * Calendar dates come from converting milliseconds to epoch seconds, shifting by three hours and
 * then taking the date.
 */
package online.milalia.database

import androidx.room.Dao
import androidx.room.Query
import online.milalia.features.stats.domain.entity.DailyStatisticsEntity
import online.milalia.features.stats.domain.entity.ExcelStatisticEntity

@Dao
interface StatisticDao {
    // Daily Statistics with USER_TIMEZONE as number 3
    @Query(
        """
         SELECT date(timestamp / 1000, 'unixepoch', '+3 hours') as date,
                SUM(CASE WHEN abs(endTime - startTime - :aimTime) < 1000 THEN 1 ELSE 0 END) as wins,
                COUNT(*) as totalattempts,
                SUM(scm) / COUNT(*) as scm,
                CASE WHEN l.laterality = 'L' THEN
                    SUM(CASE WHEN abs(endTime - startTime - :aimTime) < 1000 THEN 1 ELSE 0 END) * 100.0 / COUNT(*) > 50
                END as winOfL,
                CASE WHEN l.laterality = 'R' THEN 
                    SUM(CASE WHEN abs(endTime - startTime - :aimTime) < 1000 THEN 1 ELSE 0 END) * 100.0 / COUNT(*) > 50
                END as winOfR,
                MAX(CASE WHEN abs(endTime - startTime - :aimTime) < 1000 THEN 1 ELSE 0 END) as win,
                MAX(CASE WHEN abs(endTime - startTime - :aimTime) < 200 THEN 1 ELSE 0 END) as trueThree
         FROM attempt a
         JOIN session s ON a.sessionid = s.id
         LEFT JOIN leveling l ON s.questLevelId = l.levelId AND s.questTaskId = l.taskId
         GROUP BY date, s.questLevelId, s.questTaskId
         ORDER BY date ASC;
        """,
    )
    /**
     * Produces one row per shifted date and level/task pair, so a single date can yield several
     * rows. wins adds up per-attempt win flags, and win is 1 when any attempt in the group won.
     * winOfL and winOfR are NULL unless the laterality matches; otherwise they show whether the
     * group's win share exceeds 50%. For example, 3 wins in 5 attempts is 60%, which is true.
     */
    suspend fun getDailyStatistic(
        aimTime: Int,
    ): List<DailyStatisticsEntity>

    // Total Statistics
    @Query("SELECT SUM(scm) FROM TryDatabaseModel")
    suspend fun getTotalARN(aimTime: Int): Double

    /**
     * The aim is the fixed 3000 ms (no attempt stores its own aim). The summed error is divided by
     * 50, e.g. 500 ms of total error gives 10.0.
     */
    @Query("SELECT SUM(ABS(endTime - startTime - 3000)) / 50.0 FROM TryDatabaseModel")
    suspend fun getTotalSerenityBalance(): Double

    /**
     * Uses the same fixed 3000 ms aim and divisor of 50 as getTotalSerenityBalance, but only for
     * attempts whose session started at or after startOfDay.
     */
    @Query(
        """
    SELECT SUM(ABS(a.endTime - a.startTime - 3000)) / 50.0 
    FROM TryDatabaseModel a
    JOIN SessionDatabaseModel s ON a.sessionId = s.id
    WHERE s.startTime >= :startOfDay
    """,
    )
    /**
     * Filtering uses the session's start, so attempts in a session that began before startOfDay
     * are left out even when they happened later.
     */
    suspend fun getDaySerenityBalance(
        startOfDay: Long,
    ): Double

    /**
     * With aim 3000, a 3800 ms attempt (error 800) counts as a win, while a 4100 ms attempt (error
     * 1100) does not.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE abs(endTime - startTime - :aimTime) < 1000")
    suspend fun getTotalWinsCount(aimTime: Int): Long

    /**
     * Because of the three-hour shift, an attempt at 22:30 UTC falls on the following date.
     */
    @Query("SELECT COUNT(DISTINCT date(startTime / 1000, 'unixepoch', '+3 hours')) FROM TryDatabaseModel")
    suspend fun getTotalDaysCount(): Long

    /**
     * Total attempt duration in milliseconds.
     */
    @Query("SELECT SUM(endTime - startTime) FROM TryDatabaseModel")
    suspend fun getTotalTime(): Long

    @Query("SELECT COUNT(*) FROM TryDatabaseModel")
    suspend fun getTotalAttemptsCount(): Long

    @Query("SELECT COUNT(*) FROM SessionDatabaseModel")
    suspend fun getTotalSessionsCount(): Long

    /**
     * Counts distinct shifted session dates rather than sessions.
     */
    @Query("SELECT COUNT(DISTINCT date(startTime / 1000, 'unixepoch', '+3 hours')) FROM SessionDatabaseModel")
    suspend fun getTotalSessionsDate(): Long

    /**
     * Averages the error only over attempts shorter than the aim. With aim 3000, durations of 2800
     * and 2600 give errors of 200 and 400, averaging 300. An attempt exactly on the aim falls in
     * getAverageMore.
     */
    @Query("SELECT AVG(abs(endTime - startTime - :aimTime)) FROM TryDatabaseModel WHERE endTime - startTime < :aimTime")
    suspend fun getAverageLess(aimTime: Int): Double

    @Query("SELECT AVG(abs(endTime - startTime - :aimTime)) FROM TryDatabaseModel WHERE endTime - startTime >= :aimTime")
    suspend fun getAverageMore(aimTime: Int): Double

    // Last Activity Statistics
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= :fromTime AND abs(endTime - startTime - :aimTime) >= 1000")
    suspend fun getRedCount(
        fromTime: Long,
        aimTime: Int,
    ): Int

    /**
     * Wins since fromTime, judged by the attempt's own startTime. Together with getRedCount, the
     * two always add up to getTotalCountSince.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= :fromTime AND abs(endTime - startTime - :aimTime) < 1000")
    suspend fun getBlueCount(
        fromTime: Long,
        aimTime: Int,
    ): Int

    /**
     * True threes are a subset of the blue count for the same fromTime and aimTime.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= :fromTime AND abs(endTime - startTime - :aimTime) < 200")
    suspend fun getTrueThreeCountSince(
        fromTime: Long,
        aimTime: Int,
    ): Int

    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= :fromTime")
    suspend fun getTotalCountSince(fromTime: Long): Int

    // Current Session Statistics
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = :sessionId AND abs(endTime - startTime - :aimTime) < 1000")
    suspend fun getBlueCountBySession(
        sessionId: Int,
        aimTime: Int,
    ): Int

    /**
     * Blue and red counts for one session partition that session's attempts.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = :sessionId AND abs(endTime - startTime - :aimTime) >= 1000")
    suspend fun getRedCountBySession(
        sessionId: Int,
        aimTime: Int,
    ): Int

    /**
     * Takes no aim and counts only durations from 3000 ms up to but excluding 5000 ms. A 2999 ms
     * attempt is left out, while 4999 ms is counted.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = :sessionId AND endTime-startTime >= 3000 AND endTime < startTime+5000")
    suspend fun getTotalCountBySession(sessionId: Int): Int

    /**
     * The per-session counterpart of getTrueThreeCountSince.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = :sessionId AND abs(endTime - startTime - :aimTime) < 200")
    suspend fun getTrueThreeCountBySession(
        sessionId: Int,
        aimTime: Int,
    ): Int

    // Best accuracy (smallest |endTime-startTime-3000| in ms) of a winning attempt (|err| < 1000 ms).
    // Null when there are no wins. This one covers every session except [excludeSessionId].
    @Query("SELECT MIN(ABS(endTime - startTime - 3000)) FROM TryDatabaseModel WHERE sessionId != :excludeSessionId AND ABS(endTime - startTime - 3000) < 1000")
    suspend fun getBestAccuracyMsExcluding(
        excludeSessionId: Int,
    ): Long?

    // Best accuracy of winning attempts within a given session.
    @Query("SELECT MIN(ABS(endTime - startTime - 3000)) FROM TryDatabaseModel WHERE sessionId = :sessionId AND ABS(endTime - startTime - 3000) < 1000")
    suspend fun getBestAccuracyMsBySession(
        sessionId: Int,
    ): Long?

    // Win-Only Statistics
    @Query("SELECT AVG(abs(endTime - startTime - :aimTime)) FROM TryDatabaseModel WHERE abs(endTime - startTime - :aimTime) < 1000 AND hand = :hand")
    suspend fun getAvgErrorByHand(
        hand: String,
        aimTime: Int,
    ): Double

    /**
     * Divided by getAttemptsByHand for the same hand, this gives that hand's win rate.
     */
    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE abs(endTime - startTime - :aimTime) < 1000 AND hand = :hand")
    suspend fun getWinsByHand(
        hand: String,
        aimTime: Int,
    ): Long

    @Query("SELECT COUNT(*) FROM TryDatabaseModel WHERE hand = :hand")
    suspend fun getAttemptsByHand(hand: String): Long

    /**
     * date and time use the three-hour shift, and sessionNumber holds the raw session id rather
     * than a per-day ordinal.
     */
    @Query(
        """
        SELECT 
                date(a.startTime / 1000, 'unixepoch', '+3 hours') as date,
                time(a.startTime / 1000, 'unixepoch', '+3 hours') as time,
                a.sessionId as sessionNumber,
                0 as attemptNumber,
                a.endTime - a.startTime as attemptResult,
                a.endTime - a.startTime - :aimTime as errorTime,
                a.accuracy as accuracy,
                a.hand as hand
        FROM TryDatabaseModel a 
        JOIN SessionDatabaseModel s ON a.sessionId = s.id 
        ORDER BY s.startTime DESC, a.startTime ASC
        """,
    )
    /**
     * Rows come out with newer sessions first and, within a session, attempts in chronological
     * order. errorTime is signed, with negative values meaning the attempt was shorter than aimTime.
     * attemptNumber is 0 here: the use case numbers the attempts within each session.
     */
    suspend fun exportToExcel(aimTime: Int): List<ExcelStatisticEntity>
}
