/*
 * Header texts for the statistics spreadsheet, one per named column.
 */
package online.milalia.core.utils

enum class StatisticExcelFields(val columnName: String) {
    DATE("Date"),
    TIME("Time"),
    SESSION_NUMBER("Session number"),
    ATTEMPT_NUMBER("Attempt number"),
    ATTEMPT_RESULT("Attempt result, ms"),
    ERROR_TIME("Error time, ms"),
    ACCURACY("Accuracy"),
}
