package com.renladex.studio

import com.renladex.studio.util.sha256Base64

// Function value wrapping sha256Base64, handed to the OBS client.
internal object Sha256Base64Function : (String) -> String {
    /**
     * Holds no state, so this single object can be shared freely.
     */
    override fun invoke(input: String) = sha256Base64(input)
}
