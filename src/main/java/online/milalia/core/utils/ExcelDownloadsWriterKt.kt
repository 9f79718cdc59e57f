/*
 * Builds an .xlsx workbook of statistic rows and saves it to the public Downloads folder,
 * reporting success as a Boolean. On Android 10 and later the file goes through a MediaStore
 * Downloads entry that stays pending while it is written. Older versions write straight into the
 * external Downloads directory. Save errors are printed and turned into false, and the workbook is
 * closed on every path once the try is entered, while errors from building it reach the caller.
 */
@file:JvmName("ExcelDownloadsWriterKt")

package online.milalia.core.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import online.milalia.features.stats.ui.ExcelStatisticState
import org.apache.poi.xssf.usermodel.XSSFWorkbook

@Throws(IOException::class)
fun writeExcelToDownloads(
    context: Context,
    fileName: String,
    dataList: List<ExcelStatisticState>
): Boolean {
    val workbook = buildStatWorkbook(dataList)
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore API for Android 10+
            val contentValues = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(
                    MediaStore.Downloads.MIME_TYPE,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                )
                // The pending flag keeps other apps from seeing a half-written file until it is
                // cleared below.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                ?: return false
            resolver.openOutputStream(uri)?.use { outputStream ->
                workbook.write(outputStream)
            }
            // Clearing first makes the update change only the pending flag, without resending the
            // name and MIME type.
            contentValues.clear()
            contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
            return true
        } else {
            // Legacy external storage for Android 9 and below
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs()
            }
            FileOutputStream(File(downloadsDir, fileName)).use { outputStream ->
                workbook.write(outputStream)
            }
            return true
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    } finally {
        workbook.close()
    }
}

/**
 * Lays out one sheet: row 0 holds eight headers, and list item i goes to row i+1 with cells in the
 * same column order, so three items fill rows 1 to 3. Integer fields are widened to Double for
 * numeric cells, and an empty list yields a header-only sheet.
 */
private fun buildStatWorkbook(dataList: List<ExcelStatisticState>): XSSFWorkbook {
    val workbook = XSSFWorkbook()
    val sheet = workbook.createSheet("Data Sheet")

    val headerRow = sheet.createRow(0)
    headerRow.createCell(0).setCellValue(StatisticExcelFields.DATE.columnName)
    headerRow.createCell(1).setCellValue(StatisticExcelFields.TIME.columnName)
    headerRow.createCell(2).setCellValue(StatisticExcelFields.SESSION_NUMBER.columnName)
    headerRow.createCell(3).setCellValue(StatisticExcelFields.ATTEMPT_NUMBER.columnName)
    headerRow.createCell(4).setCellValue(StatisticExcelFields.ATTEMPT_RESULT.columnName)
    headerRow.createCell(5).setCellValue(StatisticExcelFields.ERROR_TIME.columnName)
    headerRow.createCell(6).setCellValue(StatisticExcelFields.ACCURACY.columnName)
    // StatisticExcelFields has no constant for this column, so its header text is written
    // directly.
    headerRow.createCell(7).setCellValue("Hand")

    dataList.forEachIndexed { index, item ->
        val dataRow = sheet.createRow(index + 1)
        dataRow.createCell(0).setCellValue(item.date)
        dataRow.createCell(1).setCellValue(item.time)
        dataRow.createCell(2).setCellValue(item.sessionNumber.toDouble())
        dataRow.createCell(3).setCellValue(item.attemptNumber.toDouble())
        dataRow.createCell(4).setCellValue(item.attemptResult.toDouble())
        dataRow.createCell(5).setCellValue(item.errorTime.toDouble())
        dataRow.createCell(6).setCellValue(item.accuracy)
        dataRow.createCell(7).setCellValue(item.hand)
    }
    return workbook
}
