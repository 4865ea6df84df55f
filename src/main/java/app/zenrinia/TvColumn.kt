/*
 * Lists four columns in declared order, from RAIL through GROUPS and CHANNELS to EPG.
 */
package app.zenrinia

enum class TvColumn { RAIL, GROUPS, CHANNELS, EPG }
