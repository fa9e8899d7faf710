/*
 * Parses keyword rules from a JSON object into one process-wide concurrent set. Each top-level key
 * names an object whose "k" holds comma-separated keywords and whose "v" holds a value. Every
 * accessor first asks CrashGuard whether it is disabled and returns null if so. A thrown error is
 * passed to CrashGuard.handleError, and the accessor then returns null.
 */
package app.util2

import f4.CrashGuard
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

class KeywordRule private constructor(
    private val key: String, private val keys: List<String>, private val value: String
) {
    companion object {
        @JvmField
        val parser = RuleParser()

        /** Registry of parsed keyword rules.  */
        private val registry = CopyOnWriteArraySet<KeywordRule>()

        @JvmStatic
        fun getRegistry(): Set<KeywordRule>? {
            return run traceCall@{
                if (CrashGuard.isDisabled(KeywordRule::class.java)) {
                    return@traceCall null
                }
                return@traceCall try {
                    registry
                } catch (throwable: Throwable) {
                    CrashGuard.handleError(throwable, KeywordRule::class.java)
                    null
                }
            }
        }

        class RuleParser {
            fun parseRules(rules: JSONObject) {
                // For example, {"r1":{"k":"buy,shop","v":"x"}} yields a rule with key "r1", keys
                // ["buy","shop"] and value "x". Splitting does not trim, so "a, b" gives "a" and "
                // b".
                val it = rules.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val content = rules.optJSONObject(key) ?: continue
                    val keywords = content.optString("k")
                    val value = content.optString("v")
                    // Entries that are not objects, or whose "k" is missing or empty, are skipped.
                    // Rules use identity equality, so the same JSON parsed twice adds two rules.
                    if (keywords.isEmpty()) continue
                    (getRegistry() as CopyOnWriteArraySet<KeywordRule>?)?.add(
                            KeywordRule(
                                    key, keywords.split(","),
                                    value
                            )
                    )
                }
            }
        }
    }

    fun getKeys(): List<String>? {
        return run traceCall@{
            if (CrashGuard.isDisabled(this)) {
                return@traceCall null
            }
            return@traceCall try {
                // Returns a copy, so callers cannot change the rule's keyword list.
                ArrayList(keys)
            } catch (throwable: Throwable) {
                CrashGuard.handleError(throwable, this)
                null
            }
        }
    }

    fun getKey(): String? {
        return run traceCall@{
            if (CrashGuard.isDisabled(this)) {
                return@traceCall null
            }
            return@traceCall try {
                key
            } catch (throwable: Throwable) {
                CrashGuard.handleError(throwable, this)
                null
            }
        }
    }
}
