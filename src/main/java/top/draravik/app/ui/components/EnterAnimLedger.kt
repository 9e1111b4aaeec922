package top.draravik.app.ui.components

/**
 * Remembers which enter animations have already played, keyed by whatever identifies each one.
 */
class EnterAnimLedger {
    /**
     * Keys match by equals/hashCode and are never removed while this instance lives.
     */
    private val played = mutableSetOf<Any>()

    /** Returns true only the first time [key] is claimed. */
    fun claim(key: Any): Boolean = played.add(key)
}
