/*
 * Collects the string constants that a client and PlayDataProvider must agree on: the authority,
 * permission names, versioned paths and the column names of the meta and prefs cursors. Every path
 * starts with "v" plus VERSION, so VERSION = 1 gives "v1/meta", and changing it moves all paths
 * together.
 */
package online.milalia.core.export

/**
 * Контракт read-only экспорта данных игры через [PlayDataProvider]:
 * authority, пути, разрешения и имена колонок.
 */
object PlayDataContract {
    const val AUTHORITY = "ru.velterel.timemvp.quest.provider"

    /** Версия контракта, входит префиксом "vN" во все пути. */
    const val VERSION = 1
    const val PERMISSION_READ = "ru.velterel.timemvp.quest.permission.READ_PLAY_DATA"
    const val PERMISSION_EXPORT = "ru.velterel.timemvp.quest.permission.EXPORT_PLAY_DATA"

    /**
     * These are the short paths. The provider maps sessions and attempts to the same data as their
     * export forms, and meta has no export form.
     */
    const val PATH_META = "v$VERSION/meta"
    const val PATH_SESSIONS = "v$VERSION/sessions"
    const val PATH_ATTEMPTS = "v$VERSION/attempts"

    /** Имя файла SharedPreferences, отдаваемого по [PATH_EXPORT_PREFS]. */
    const val PREFS_FILE: String = "Application Preferences"

    const val PATH_EXPORT_SESSIONS = "v$VERSION/export/sessions"
    const val PATH_EXPORT_ATTEMPTS = "v$VERSION/export/attempts"
    const val PATH_EXPORT_PREFS = "v$VERSION/export/prefs"

    /**
     * These are the columns of the single-row meta cursor, listed in the order the provider fills
     * them.
     */
    object Meta {
        const val CONTRACT_VERSION = "contract_version"
        const val APP_VERSION_NAME = "app_version_name"
        const val SCHEMA_VERSION = "schema_version"
        const val AIM_MS = "aim_ms"
        const val ATTEMPTS_TOTAL = "attempts_total"
        const val SESSIONS_TOTAL = "sessions_total"
        const val FIRST_ATTEMPT_AT = "first_attempt_at"
    }

    object Prefs {
        const val KEY = "key"
        const val TYPE = "type"     // string | int | long | float | boolean | stringset
        const val VALUE = "value"
    }

    /** Готовые content-URI экспорта. */
    object Legacy {
        const val PACKAGE = "ru.velterel.timemvp.quest"
        const val AUTHORITY = "$PACKAGE.provider"
        const val PERMISSION_EXPORT = "$PACKAGE.permission.EXPORT_PLAY_DATA"
        const val URI_META = "content://$AUTHORITY/${PlayDataContract.PATH_META}"
        const val URI_SESSIONS = "content://$AUTHORITY/${PlayDataContract.PATH_EXPORT_SESSIONS}"
        const val URI_ATTEMPTS = "content://$AUTHORITY/${PlayDataContract.PATH_EXPORT_ATTEMPTS}"
        const val URI_PREFS = "content://$AUTHORITY/${PlayDataContract.PATH_EXPORT_PREFS}"
    }
}
