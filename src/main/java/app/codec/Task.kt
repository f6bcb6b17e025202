package app.codec

/** One step of a start-up run ([TaskExecutor]): migrations and the endpoint check. */
interface Task {
    enum class Status { IGNORE, COLLECT, FAIL }

    fun checkState(): Status
}

/** The name a task is reported under. */
fun nameOf(task: Task): String = task.javaClass.simpleName
