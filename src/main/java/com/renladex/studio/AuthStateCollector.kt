package com.renladex.studio

import com.renladex.studio.auth.AuthState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts only to SignedIn and SignedOut; every other auth state is ignored. Reset runs before the
 * app returns home.
 */
internal class AuthStateCollector(private val container: AppContainer) :
    FlowCollector<AuthState.State> {
    override suspend fun emit(value: AuthState.State) {
        // Keeps the subscription in step with the auth state.
        //  * SignedIn  → refresh the plan.
        //  * SignedOut → reset the subscription and return home.
        when (value) {
            is AuthState.State.SignedIn -> container.subscription.refresh()
            is AuthState.State.SignedOut -> {
                container.subscription.reset()
                container.appMode.home()
            }
            else -> Unit
        }
    }
}
