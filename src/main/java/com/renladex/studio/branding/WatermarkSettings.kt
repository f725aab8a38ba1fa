package com.renladex.studio.branding

import com.renladex.studio.auth.SubscriptionState
import com.renladex.studio.storage.SecureStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** User's show/hide preference for the support watermark.
 *
 *  The watermark is gated by subscription tier:
 *   - Non-Television plans: always visible.
 *   - Television plan: user can toggle it off.
 *
 *  The toggle persists across launches via [SecureStorage].
 *
 *  Callers should observe [shouldRender] (the only thing drawing
 *  surfaces need), and offer [setDisabled] / check [canToggle]
 *  for the Settings UI affordance.
 */
class WatermarkSettings(
    private val storage: SecureStorage,
    private val subscription: SubscriptionState,
    scope: CoroutineScope,
) {
    private val _disabledByUser = MutableStateFlow(loadDisabled())
    /** Raw user preference. */
    val disabledByUser: StateFlow<Boolean> = _disabledByUser.asStateFlow()

    /**
     * Starts true so the watermark shows until the first combined value arrives, even when a
     * stored preference says to hide it.
     */
    private val _shouldRender = MutableStateFlow(true)
    /** What the renderer actually consumes — already composited
     *  with the subscription gate so callers don't re-implement
     *  the TV-only-can-disable rule. */
    val shouldRender: StateFlow<Boolean> = _shouldRender.asStateFlow()

    /**
     * Until the first combined value arrives this is false, so setDisabled(true) is ignored in
     * that window.
     */
    private val _canToggle = MutableStateFlow(false)
    /** Tells the Settings UI whether the user is on a tier that
     *  permits hiding the watermark. */
    val canToggle: StateFlow<Boolean> = _canToggle.asStateFlow()

    init {
        // Every change to either the subscription state or the user preference re-derives both
        // outputs together.
        combine(subscription.state, _disabledByUser) { state, off ->
            compute(state, off)
        }
            .onEach { (canToggle, render) ->
                _canToggle.value = canToggle
                _shouldRender.value = render
            }
            .also { it.launchIn(scope) }
    }

    fun setDisabled(disabled: Boolean) {
        // Refuse to record a request to hide the watermark when the
        // current subscription state doesn't permit toggling.
        if (!_canToggle.value && disabled) return
        // Only hiding is gated; passing false is never refused, so the stored preference can
        // always be cleared.
        _disabledByUser.value = disabled
        // The stored value is only ever "1"; an absent key means visible, matching loadDisabled.
        if (disabled) storage.store(KEY, "1") else storage.remove(KEY)
    }

    private fun loadDisabled(): Boolean = storage.retrieve(KEY) == "1"

    private fun compute(state: SubscriptionState.State, disabledByUser: Boolean): Pair<Boolean, Boolean> {
        // Here only a label equal to "Television", ignoring case, counts; a null label or any
        // other state gives false.
        val isTv = state is SubscriptionState.State.Active &&
            (state.planLabel?.equals("Television", ignoreCase = true) ?: false)
        val canToggle = isTv
        // Television with the preference on gives (true, false); any other state gives (false,
        // true) whatever the preference.
        val render = if (isTv) !disabledByUser else true
        return canToggle to render
    }

    private companion object {
        const val KEY = "watermark_disabled"
    }
}
