/*
 * Reports the process exits Android recorded for this package since the previous call, as JSON
 * objects, and builds a short French summary of them. nouveauxArrets reads a timestamp cursor from
 * private preferences and fetches the exit history from ActivityManager. It keeps only records
 * newer than the cursor, labels each one through nommerRaison and raisonGrave, then moves the
 * cursor forward. resume counts the grave flags and ANR codes in that output. Each call consumes
 * what it reports, so a second call returns only exits recorded after the first.
 */
package io.nordeza.sms

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object ArretsDuProcessus {
    private const val PREFS = "nordeza_arrets_processus"
    private const val CLE_DERNIER_VU = "dernier_timestamp_vu"
    /**
     * Caps the entries returned per call; newer records beyond the cap still advance the cursor,
     * so they are never reported.
     */
    private const val MAX_RAPPORTES = 12

    /**
     * Arrets du processus Nordeza survenus depuis le dernier releve (historique
     * Android). Sur Android < 11 (API 30), retourne un tableau vide (l'API
     * n'existe que depuis Android 11). Toute erreur est ignoree.
     */
    fun nouveauxArrets(context: Context): JSONArray {
        val out = JSONArray()
        // getHistoricalProcessExitReasons exists only from API 30, so older devices get an empty
        // array and the cursor is never written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return out
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A cursor of 0 on first use makes every returned record count as new.
            val dernierVu = prefs.getLong(CLE_DERNIER_VU, 0L)
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return out
            // pid 0 asks for all processes of the package, limited to 30 records; anything older
            // than those 30 is never examined.
            val historique = am.getHistoricalProcessExitReasons(context.packageName, 0, 30)
            var plusRecent = dernierVu
            for (exit in historique) {
                // Strict comparison: a record whose timestamp equals the cursor counts as already
                // reported.
                if (exit.timestamp <= dernierVu) continue
                if (exit.timestamp > plusRecent) plusRecent = exit.timestamp
                // continue rather than break, so plusRecent keeps rising past the cap: with 15 new
                // records, 12 are returned and the cursor moves to the newest of all 15.
                if (out.length() >= MAX_RAPPORTES) continue
                val obj = JSONObject()
                obj.put("survenuA", exit.timestamp)
                obj.put("code", exit.reason)
                obj.put("raison", nommerRaison(exit.reason))
                obj.put("grave", raisonGrave(exit.reason))
                obj.put("importance", exit.importance)
                obj.put("appVersion", "2.29.0")
                obj.put("versionCode", 241)
                val desc = exit.description
                if (desc != null) obj.put("description", desc.take(300))
                out.put(obj)
            }
            // Curseur : on marque vu tout ce qu'on a examine, meme au-dela du maximum rapporte.
            if (plusRecent > dernierVu) {
                // Written only when something newer was seen; apply() persists asynchronously.
                prefs.edit().putLong(CLE_DERNIER_VU, plusRecent).apply()
            }
        } catch (_: Throwable) {
            // Jamais de crash pour un relevé de diagnostic.
        }
        return out
    }

    /** Resume lisible d'un tableau d'arrets, ou null s'il est vide. */
    fun resume(arrets: JSONArray): String? {
        if (arrets.length() == 0) return null
        var nbAnr = 0
        var nbGraves = 0
        for (i in 0 until arrets.length()) {
            val o = arrets.optJSONObject(i) ?: continue
            if (o.optBoolean("grave")) nbGraves++
            if (o.optInt("code") == ApplicationExitInfo.REASON_ANR) nbAnr++
        }
        // ANR is itself in the grave set, so it is subtracted to count the other grave exits: 3
        // grave including 2 ANR gives ", dont 2 ANR, dont 1 autre(s) arrêt(s) grave(s)".
        val autresGraves = nbGraves - nbAnr
        return "Arr\u00eats du processus relev\u00e9s par Android : ${arrets.length()}" +
            (if (nbAnr > 0) ", dont $nbAnr ANR" else "") +
            (if (autresGraves > 0) ", dont $autresGraves autre(s) arr\u00eat(s) grave(s)" else "")
    }

    private fun nommerRaison(raison: Int): String = when (raison) {
        ApplicationExitInfo.REASON_ANR -> "ANR — l'application ne répondait plus"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "plantage natif"
        ApplicationExitInfo.REASON_CRASH -> "exception non rattrapée"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "mémoire insuffisante (le système a libéré de la place)"
        ApplicationExitInfo.REASON_EXIT_SELF -> "sortie normale"
        ApplicationExitInfo.REASON_SIGNALED -> "arrêtée par le système"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "arrêtée par l'utilisateur"
        ApplicationExitInfo.REASON_USER_STOPPED -> "l'utilisateur a demandé l'arrêt"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "autre processus dépendant arrêté"
        ApplicationExitInfo.REASON_OTHER -> "autre raison"
        else -> "raison $raison"
    }

    /**
     * Only ANR, native crash, uncaught exception and low memory count as grave; a normal self-exit
     * or a user stop does not.
     */
    private fun raisonGrave(raison: Int): Boolean = raison in listOf(
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_LOW_MEMORY
    )
}
