package app.zenrinia

/** Title of the programme currently airing on the channel, or null if none is known. */
val ChannelProgrammeTitle = { channel: Channel ->
    EpgSession.index.current(channel, System.currentTimeMillis())?.title
}
