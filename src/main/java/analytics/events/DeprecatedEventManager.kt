/*
 * Keeps a set of event names to drop and a list of per-event parameter specs, both filled from a
 * JSON settings string. loadDeprecatedEvents parses that JSON: keys flagged is_deprecated_event go
 * into deprecatedEvents, and every other key becomes a DeprecatedParamSpec. filterDeprecatedEvents
 * then removes any event whose name is in that set. Filtering only happens once enabled is true
 * and a load has filled the set.
 */
package analytics.events

import com.facebook.appevents.d_2
import com.facebook.internal.b0
import com.facebook.internal.o_2
import f4.a_2
import m3.r_2
import org.json.JSONObject

object DeprecatedEventManager {
    /**
     * Cleared at the start of each successful parse and rebuilt with one spec per non-deprecated
     * key.
     */
    val deprecatedParams = ArrayList<DeprecatedParamSpec>()

    /**
     * Unlike deprecatedParams, this set is not cleared before a reload, so names added by earlier
     * loads stay.
     */
    val deprecatedEvents = HashSet<String>()
    /**
     * Defaults to false, so filterDeprecatedEvents removes nothing until a caller sets it.
     */
    var enabled = false

    /**
     * Removes matches in place through the iterator, which avoids the
     * ConcurrentModificationException that list.remove during a for-loop would cause.
     */
    @JvmStatic
    fun filterDeprecatedEvents(events: MutableList<d_2>) {
        if (a_2.b(DeprecatedEventManager::class.java)) {
            return
        }
        try {
            if (!enabled) {
                return
            }
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                val event = iterator.next()
                if (deprecatedEvents.contains(event.c())) {
                    iterator.remove()
                }
            }
        } catch (th: Throwable) {
            a_2.a(th, DeprecatedEventManager::class.java)
        }
    }

    /**
     * Synchronized on the object so two loads cannot interleave their clear and add calls on the
     * shared collections.
     */
    @Synchronized
    fun loadDeprecatedEvents() {
        if (a_2.b(this)) {
            return
        }
        try {
            val appId = r_2.b()
            val appSettings = o_2.f(appId, false)
            if (appSettings != null) {
                val eventBindings = appSettings.l
                if (eventBindings != null) {
                    if (eventBindings.length > 0) {
                        // Keys are event names. For example,
                        // {"Purchase":{"is_deprecated_event":true},"Login":{"deprecated_param":["x"]}}
                        // adds Purchase to deprecatedEvents and a Login spec with ["x"] to
                        // deprecatedParams. Malformed JSON throws and is swallowed by the empty
                        // Exception catch.
                        val eventBindingArray = JSONObject(eventBindings)
                        deprecatedParams.clear()
                        val keys = eventBindingArray.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val eventObject = eventBindingArray.getJSONObject(key)
                            if (eventObject != null) {
                                // optBoolean returns false when the flag is absent, so such keys
                                // fall through to the param-spec branch.
                                val isDeprecatedEvent = eventObject.optBoolean("is_deprecated_event")
                                if (isDeprecatedEvent) {
                                    deprecatedEvents.add(key)
                                } else {
                                    val eventName: String = key
                                    val deprecatedParamArray = eventObject.optJSONArray("deprecated_param")
                                    // Starts with an empty list, so a key without deprecated_param
                                    // still gets a spec, but with no parameters.
                                    var params: List<String> = ArrayList()
                                    val spec = DeprecatedParamSpec(eventName, params)
                                    if (deprecatedParamArray != null) {
                                        params = b0.g(deprecatedParamArray)
                                        spec.deprecatedParams = params
                                    }
                                    deprecatedParams.add(spec)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        } catch (th: Throwable) {
            a_2.a(th, this)
        }
    }

    class DeprecatedParamSpec(var eventName: String, var deprecatedParams: List<String>)
}
