/*
 * Names the app's top-level modes that AppModeState switches between.
 */
package com.renladex.studio.app

enum class AppMode { Home, LiveStream, HighlightGenerator, Storage }
