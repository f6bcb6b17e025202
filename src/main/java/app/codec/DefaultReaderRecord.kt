package app.codec

import java.util.UUID

/** Record of a reader known only from its connection: the assumed profile under a fresh id. */
class DefaultReaderRecord(
    id: UUID,
    profile: ReaderProfile,
    groupName: String,
    pid: Int
) : ReaderRecord(id, profile, groupName, pid)
