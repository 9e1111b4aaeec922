package top.draravik.app.ui.holdings

import top.draravik.app.data.model.DayPnl

/**
 * A grid slot that holds a header label, nothing, or one day's entry.
 */
private sealed class CalendarCell {
    data class Head(val label: String) : CalendarCell()
    data object Empty : CalendarCell()
    data class Day(val d: DayPnl) : CalendarCell()
}
