/*
 * The server's diagnostics upload policy, as the last "diagnosticPolicy" object of a diagnostics
 * upload reply or a vehicle status reply set it: per feature the time from which journals may be
 * sent ("features": {feature: sinceMs}), valid until "expiresAt" (epoch ms). Kept in prefs
 * diagnostic-policy. Readers lock on the object itself. A status reply is authoritative (a reply
 * without a policy clears it); an upload reply without one leaves the stored policy as it is.
 */
package app.rtc

import android.content.Context
import org.json.JSONObject

class PolicySnapshot(@JvmField val sinceByFeature: Map<String, Long>, @JvmField val expiresAt: Long) {
    fun isValidAt(now: Long): Boolean = now < expiresAt
}

object UploadPolicyStore {
    @JvmStatic
    val instance: UploadPolicyStore get() = this

    @JvmStatic
    fun load(context: Context): PolicySnapshot? {
        val text = context.getSharedPreferences("diagnostic-policy", Context.MODE_PRIVATE).getString("policy", null) ?: return null
        return runCatching {
            val policy = JSONObject(text)
            val features = policy.getJSONObject("features")
            val since = features.keys().asSequence().associateWith { features.getLong(it) }
            PolicySnapshot(since, policy.getLong("expiresAt"))
        }.getOrNull()
    }

    @JvmStatic
    fun snapshot(context: Context): PolicySnapshot? = load(context)

    @JvmStatic
    fun update(context: Context, policy: JSONObject?, authoritative: Boolean) {
        synchronized(this) {
            val prefs = context.getSharedPreferences("diagnostic-policy", Context.MODE_PRIVATE)
            if (policy == null) {
                if (authoritative) prefs.edit().remove("policy").apply()
                return
            }
            policy.getJSONObject("features")
            policy.getLong("expiresAt")
            prefs.edit().putString("policy", policy.toString()).apply()
        }
    }

    fun applyServerPolicy(context: Context, policy: JSONObject?, authoritative: Boolean) = update(context, policy, authoritative)
}
