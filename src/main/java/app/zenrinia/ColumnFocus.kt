/*
 * Maps the current TV column and a key press to the column that should hold focus next, as a pure
 * function with no stored state. RIGHT steps from rail to groups to channels to EPG, while LEFT
 * and BACK both step one column back and stop at the rail.
 */
package app.zenrinia

/**
 * Which TV column receives the next d-pad move: Groups -> Channels -> EPG moves in one
 * direction; backing out returns one level at a time.
 */
object ColumnFocus {
    fun move(column: TvColumn, key: ColumnKey, groupHasChannels: Boolean): TvColumn =
        when (key) {
            // OK keeps focus where it is, except on the rail, where it enters the groups column.
            ColumnKey.OK -> when (column) {
                TvColumn.GROUPS -> TvColumn.GROUPS
                TvColumn.RAIL -> TvColumn.GROUPS
                TvColumn.CHANNELS -> TvColumn.CHANNELS
                TvColumn.EPG -> TvColumn.EPG
            }
            ColumnKey.RIGHT, ColumnKey.LEFT, ColumnKey.BACK -> {
                val isRight = key == ColumnKey.RIGHT
                when (column) {
                    TvColumn.RAIL -> if (isRight) TvColumn.GROUPS else TvColumn.RAIL
                    TvColumn.GROUPS ->
                        when {
                            // Groups hand focus right only when the selected group has channels.
                            isRight && groupHasChannels -> TvColumn.CHANNELS
                            isRight -> TvColumn.GROUPS
                            else -> TvColumn.RAIL
                        }
                    TvColumn.CHANNELS -> if (isRight) TvColumn.EPG else TvColumn.GROUPS
                    TvColumn.EPG -> if (isRight) TvColumn.EPG else TvColumn.CHANNELS
                }
            }
        }
}
