/*
 * The four key presses that ColumnFocus.move turns into column changes.
 */
package app.zenrinia

enum class ColumnKey { RIGHT, LEFT, BACK, OK }
