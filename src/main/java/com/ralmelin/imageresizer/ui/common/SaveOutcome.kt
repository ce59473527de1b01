package com.ralmelin.imageresizer.ui.common

/** Result of an export. */
sealed interface SaveOutcome {
    /**
     * Outcomes carry no detail; outcome holds null while none is pending.
     */
    data object Success : SaveOutcome
    data object Failure : SaveOutcome
}
