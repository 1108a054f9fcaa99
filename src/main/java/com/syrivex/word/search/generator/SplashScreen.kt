package com.syrivex.word.search.generator

/**
 * The start screen; MainActivity marks here that it has been created.
 */
class SplashScreen {
    companion object {
        @JvmField var isMainCreated = false
    }
}
