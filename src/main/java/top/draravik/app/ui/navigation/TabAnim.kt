/*
 * Lists four animation kinds, each TabItem carrying one beside its icon.
 */
package top.draravik.app.ui.navigation

internal enum class TabAnim { Chart, Bell, Briefcase, Profile }
