package app.analytics

import com.facebook.internal.b0
import tasks.DispatchTask

// Wraps the count and the processed events in a DispatchTask (case 9) and hands it to b0.O
class EventSender(val processedEvents: List<Map<String, Any>>) : Function2<String, Int, Unit> {
    /**
     * testGroup is ignored; only imageCount travels with the events.
     */
    override fun invoke(testGroup: String, imageCount: Int) {
        b0.O(DispatchTask(imageCount, processedEvents, 9))
    }
}
