/*
 * Tracks sign-in progress as a StateFlow of State values backed by the api. The starting state
 * mirrors the api's stored login, signIn moves through SigningIn to SignedIn or Error, signOut
 * logs the api out and resets to SignedOut, and clearError turns an Error back into SignedOut.
 */
package com.renladex.studio.auth

import com.renladex.studio.api.RenlaDexApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Login state holder. */
class AuthState(private val api: RenlaDexApi) {

    sealed interface State {
        data object SignedOut : State
        data class SigningIn(val message: String = "Signing in…") : State
        data class SignedIn(val name: String, val email: String) : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(initialState())
    val state: StateFlow<State> = _state.asStateFlow()

    private fun initialState(): State =
        if (api.isLoggedIn()) State.SignedIn(api.userName.orEmpty(), api.userEmail.orEmpty())
        else State.SignedOut

    suspend fun signIn(userId: Long, accessCode: String) {
        _state.value = State.SigningIn()
        val r = api.verifyAccessCode(userId, accessCode)
        _state.value =
            if (r.success) State.SignedIn(r.name, r.email)
            else State.Error(r.error.ifBlank { "Sign-in failed." })
    }

    fun signOut() {
        api.logout()
        _state.value = State.SignedOut
    }

    fun clearError() {
        // Any other state is left unchanged.
        if (_state.value is State.Error) _state.value = State.SignedOut
    }
}
