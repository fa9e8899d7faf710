package bus

import org.greenrobot.eventbus.EventBus

/** The app's event bus (greenrobot EventBus) under the names the other-generation files use. */
class AppEventBus private constructor(private val bus: EventBus) {
    fun subscribe(subscriber: Any) = bus.register(subscriber)

    fun unsubscribe(subscriber: Any) = bus.unregister(subscriber)

    fun post(event: Any) = bus.post(event)

    companion object {
        fun instance(): AppEventBus = AppEventBus(EventBus.getDefault())
    }
}
