/*
 * Builds an xlsx workbook from the exported attempt records, writes it to the app cache and hands
 * it to the system share chooser through a FileProvider content URI. shareExcelAsync does the work
 * in a coroutine on the given scope and reports any failure by log, toast and crash reporter.
 * rememberExcelShareAction resolves the context, the Compose scope and the injected dependencies,
 * and returns a lambda that starts the export.
 */
package online.milalia.ui_lib

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.telemetry.CrashReporter
import online.milalia.core.utils.StatisticExcelFields
import online.milalia.features.stats.domain.usecase.ExportToExcelUseCase
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.koin.compose.koinInject

/**
 * Exports attempts as xlsx and launches the system share sheet.
 */
suspend fun shareExcelAsync(
    context: Context,
    scope: CoroutineScope,
    exportUseCase: ExportToExcelUseCase,
    analytics: AnalyticsReporter,
    crashReporter: CrashReporter,
): Job = scope.launch {
    // runCatching also catches cancellation, so onFailure rethrows it and the coroutine still
    // cancels normally.
    runCatching {
        Toast.makeText(context, "Preparing export…", Toast.LENGTH_SHORT).show()
        // The use-case call, workbook building and file write all run on IO, and the written File
        // is the block's result.
        val file = withContext(Dispatchers.IO) {
            val states = exportUseCase()
            val wb = XSSFWorkbook()
            val sheet = wb.createSheet("Data Sheet")

            // Row 0 holds the headers, and the column order here must match the data cells set
            // below.
            val header = sheet.createRow(0)
            header.createCell(0).setCellValue(StatisticExcelFields.DATE.columnName)
            header.createCell(1).setCellValue(StatisticExcelFields.TIME.columnName)
            header.createCell(2).setCellValue(StatisticExcelFields.SESSION_NUMBER.columnName)
            header.createCell(3).setCellValue(StatisticExcelFields.ATTEMPT_NUMBER.columnName)
            header.createCell(4).setCellValue(StatisticExcelFields.ATTEMPT_RESULT.columnName)
            header.createCell(5).setCellValue(StatisticExcelFields.ERROR_TIME.columnName)
            header.createCell(6).setCellValue(StatisticExcelFields.ACCURACY.columnName)
            header.createCell(7).setCellValue("Hand")

            // Data rows are offset by one so that the header keeps row 0. For example, the record
            // at index 2 lands in row 3.
            states.forEachIndexed { index, s ->
                val row = sheet.createRow(index + 1)
                row.createCell(0).setCellValue(s.date)
                row.createCell(1).setCellValue(s.time)
                // The counters are converted to Double for POI's numeric setCellValue overload, so
                // the cells are stored as numbers rather than text.
                row.createCell(2).setCellValue(s.sessionNumber.toDouble())
                row.createCell(3).setCellValue(s.attemptNumber.toDouble())
                row.createCell(4).setCellValue(s.attemptResult.toDouble())
                row.createCell(5).setCellValue(s.errorTime.toDouble())
                row.createCell(6).setCellValue(s.accuracy)
                row.createCell(7).setCellValue(s.hand)
            }

            // The FileProvider authority used below must be able to serve this cache subdirectory,
            // or getUriForFile throws.
            val dir = File(context.cacheDir, "excel").apply { mkdirs() }
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val out = File(dir, "play_of_time_$stamp.xlsx")
            // use closes the stream even if the write throws.
            FileOutputStream(out).use { fos -> wb.write(fos) }
            wb.close()
            out
        }

        // The authority string must match the provider that the app declares under its package
        // name.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Play of Time — attempts export")
            // This lets the receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Share Excel export").apply {
            // NEW_TASK allows starting the chooser when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
        // The event is logged only when everything above completed without throwing.
        analytics.logEvent("export_excel")
    }.onFailure { e ->
        if (e is CancellationException) throw e
        Log.e("ExcelShare", "Export failed", e)
        Toast.makeText(context, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
        crashReporter.recordException(e)
    }
}

/**
 * Stable action for use on Compose screens (resolves Android [Context] + coroutine scope).
 */
@Composable
fun rememberExcelShareAction(): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exportUseCase: ExportToExcelUseCase = koinInject()
    val analytics: AnalyticsReporter = koinInject()
    val crashReporter: CrashReporter = koinInject()
    // Keyed only on context and exportUseCase, so the returned lambda stays stable across
    // recompositions, while scope, analytics and crashReporter are captured from its first
    // creation.
    return remember<() -> Unit>(context, exportUseCase) {
        {
            // Each call launches on the composition scope, so a running export is cancelled when
            // this composable leaves the composition.
            scope.launch {
                shareExcelAsync(context, scope, exportUseCase, analytics, crashReporter)
            }
        }
    }
}
