package app.codec

/** The start-up tasks that moved older data into the current store. */
class CollectedEvent(tasks: List<String>) : BaseEvent(Event.Type.COLLECTED, "tasks" to tasks)

/** A start-up task failed: the ones already moved and the one that failed. */
class MigrationEvent(moved: List<String>, failed: String) : BaseEvent(Event.Type.MIGRATION, "moved" to moved, "failed" to failed)
