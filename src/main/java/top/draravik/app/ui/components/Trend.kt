/*
 * Marks a value's direction of change: rising, falling or unchanged.
 */
package top.draravik.app.ui.components

enum class Trend { Up, Down, Flat }
