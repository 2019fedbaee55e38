/*
 * Keeps the last balance seen per network key as one JSON object string under a single preference,
 * each entry holding a nullable amount, the raw text and a check time. get and set read or rewrite
 * that whole object, so saving one network keeps the others. parseAmount pulls an integer amount
 * out of free text, and formatRelative turns a check time into a French age label.
 */
package io.nordeza.sms

import android.content.Context
import org.json.JSONObject

/**
 * Magasin local du dernier solde vu, par cle reseau.
 */
object BalanceStore {
    private const val PREF = "nordeza"
    private const val KEY = "balanceStore"

    data class Entry(val amount: Int?, val raw: String, val checkedAt: Long)

    fun get(ctx: Context, network: String): Entry? {
        /**
         * Returns null when nothing is stored, the network is absent or the JSON is malformed.
         */
        val json = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        return try {
            val obj = JSONObject(json).optJSONObject(network) ?: return null
            // An amount saved as JSON null reads back as null, not 0.
            val amt = if (obj.has("amount") && !obj.isNull("amount")) obj.optInt("amount") else null
            Entry(amt, obj.optString("raw", ""), obj.optLong("checkedAt", 0))
        } catch (_: Exception) { null }
    }

    fun set(ctx: Context, network: String, entry: Entry) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val json = sp.getString(KEY, null)
        // Stored JSON that fails to parse is replaced by an empty object, which drops every other
        // network's entry.
        val obj = try { if (json != null) JSONObject(json) else JSONObject() } catch (_: Exception) { JSONObject() }
        obj.put(network, JSONObject()
            .put("amount", entry.amount ?: JSONObject.NULL)
            .put("raw", entry.raw)
            .put("checkedAt", entry.checkedAt))
        sp.edit().putString(KEY, obj.toString()).apply()
    }

    /**
     * Extrait un MONTANT de solde depuis un texte ussd/sms-in local.
     * Reconnait "350 F", "350 F CFA", "350F", "350 XOF", "350 frs".
     * Preference au nombre juste avant F/FCFA/XOF quand "solde" est
     * present. Ignore les nombres > 100 000 000 et < 0.
     */
    fun parseAmount(text: String): Int? {
        if (text.isBlank()) return null
        // The "solde" pattern is tried first, so the number after that word wins over an earlier
        // currency amount; the second pattern takes the first number followed by a currency mark.
        val patterns = listOf(
            Regex("solde[^0-9]{0,30}(\\d[\\d\\s.,]*\\d|\\d)\\s*(?:f\\s?cfa|fcfa|xof|f\\b|frs?\\b)", RegexOption.IGNORE_CASE),
            Regex("(\\d[\\d\\s.,]*\\d|\\d)\\s*(?:f\\s?cfa|fcfa|xof|f\\b|frs?\\b)", RegexOption.IGNORE_CASE)
        )
        for (re in patterns) {
            val m = re.find(text) ?: continue
            // "Solde: 1 250.50 F" gives group "1 250.50", then "1 250" once the two-digit decimals
            // are cut, then 1250 once spaces are removed.
            val raw = m.groupValues[1]
                .replace(Regex("[,.](\\d{2})$"), "") // enleve les decimales finales comme "2.50"
                .replace(Regex("[\\s.,]"), "")
            val n = raw.toIntOrNull()
            // An out-of-range value, or one too large for Int, falls through to the next pattern.
            if (n != null && n in 0..100_000_000) return n
        }
        return null
    }

    fun formatRelative(ctx: Context, ts: Long): String {
        if (ts <= 0L) return "jamais"
        // Minutes are truncated: 90 min gives "il y a 1 h", and a future timestamp gives a
        // negative count, shown as "à l'instant".
        val min = ((System.currentTimeMillis() - ts) / 60000).toInt()
        return when {
            min < 1 -> "à l'instant"
            min < 60 -> "il y a $min min"
            min < 1440 -> "il y a ${min / 60} h"
            else -> "il y a ${min / 1440} j"
        }
    }
}
