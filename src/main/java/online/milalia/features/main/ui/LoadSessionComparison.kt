package online.milalia.features.main.ui

/**
 * Loads the comparison for sid and stores it in state.
 */
internal suspend fun MainViewModel.loadSessionComparison(sid: Int) {
    val stats = getSessionComparison(sid)
    setState { copy(sessionComparison = stats) }
}
