/*
 * Immutable value holding two unsigned numbers and an optional message id.
 */
package dev.ipf.whitenoise.android.state

/**
 * Data class equality compares all three fields; afterMessageId defaults to null when omitted.
 */
data class StreamFinalDisplayPosition(
    val recordedAt: ULong,
    val timelineOrder: ULong,
    val afterMessageId: String? = null,
)
