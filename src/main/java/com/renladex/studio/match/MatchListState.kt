package com.renladex.studio.match

import com.renladex.studio.api.Match
import com.renladex.studio.api.RenlaDexApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The signed-in user's matches from the RenlaDex API, a page at a time: [refresh] loads the first
 * page, [loadNextPage] appends the next one while [State.hasNextPage].
 */
class MatchListState(
    private val api: RenlaDexApi,
    private val scope: CoroutineScope,
) {
    data class State(
        val matches: List<Match> = emptyList(),
        val hasNextPage: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Last page loaded; 0 before the first. */
    private var page = 0

    fun refresh() = load(1)

    /** Ignored while a page is loading or when the last page is already in. */
    fun loadNextPage() {
        val s = _state.value
        // The initial state has hasNextPage false, so this does nothing before a successful
        // refresh.
        if (!s.loading && s.hasNextPage) load(page + 1)
    }

    private fun load(next: Int) {
        // Loading is set before the launch, so a second call right after this one is ignored.
        _state.value = _state.value.copy(loading = true, error = null)
        scope.launch {
            // A failure (no token, server down) keeps the matches already shown and sets error.
            val r = api.fetchMatches(next)
            _state.value = if (r == null) {
                _state.value.copy(loading = false, error = "Couldn't load matches.")
            } else {
                // The page number only advances on success, so a failed next page is retried with
                // the same number.
                page = next
                // Page 1 replaces the list and later pages append: 3 matches, then 1 more, gives
                // 4.
                val before = if (next == 1) emptyList() else _state.value.matches
                // A fresh State also clears loading and error.
                State(matches = before + r.matches, hasNextPage = r.hasNextPage)
            }
        }
    }
}
