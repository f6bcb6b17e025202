package app.codec

/** The app states that [StateReceiver] tells: its first state is the app resumed, its second the app paused. */
interface FeedbackListener : StateReceiver.Listener {
    fun onAppResumed()
    fun onAppPaused()

    override fun onFirstState() = onAppResumed()
    override fun onSecondState() = onAppPaused()
}
