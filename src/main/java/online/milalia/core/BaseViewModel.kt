package online.milalia.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/** Marker of what a screen sends to its view model. */
interface ViewEvent

/** Marker of the state a screen draws. */
interface ViewState

/** Marker of one-off effects. */
interface ViewSideEffect

/**
 * Base of the page view models: the screen sends events through [setEvent], the view model
 * answers in [handleEvents] and publishes [viewState], which composition reads and follows.
 */
abstract class BaseViewModel<Event : ViewEvent, UiState : ViewState, Effect : ViewSideEffect> : ViewModel() {

    abstract fun setInitialState(): UiState

    abstract fun handleEvents(event: Event)

    // Lazy: the subclass's fields are not set yet while this constructor runs.
    private val _viewState: MutableState<UiState> by lazy { mutableStateOf(setInitialState()) }
    val viewState: State<UiState>
        get() = _viewState

    fun setEvent(event: Event) {
        handleEvents(event)
    }

    protected fun setState(reducer: UiState.() -> UiState) {
        _viewState.value = viewState.value.reducer()
    }
}
