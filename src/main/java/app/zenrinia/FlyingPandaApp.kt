package app.zenrinia

import android.app.Application
import coil.Coil

class FlyingPandaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Use the app's own Coil image loader for channel logos.
        Coil.setImageLoader(ChannelLogos.loader(this))
        // Record uncaught crashes.
        CrashLog.install(this)
        // (Re)arm the reminder and recording alarms; a scheduling failure is recorded
        // rather than preventing startup.
        try {
            PlanScheduler.reschedule(this)
        } catch (t: Throwable) {
            // Catching Throwable also covers Errors, not just Exceptions.
            CrashLog.record(this, t)
        }
    }
}
