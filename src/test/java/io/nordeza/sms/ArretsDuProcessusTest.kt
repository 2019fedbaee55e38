/*
 * Checks that exit records held by Robolectric's ActivityManager shadow are turned into JSON
 * objects and summarised. Each record is built by the arret helper and is reported once only.
 * Every test calls nouveauxArrets a second time and expects an empty array, so a record that has
 * already been returned is never returned again.
 */
package io.nordeza.sms

import android.app.ActivityManager
import android.app.ApplicationExitInfo.*
import io.nordeza.sms.ArretsDuProcessus.nouveauxArrets
import io.nordeza.sms.ArretsDuProcessus.resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ArretsDuProcessusTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Adds a fake exit record with the given timestamp, reason and description; importance is
     * fixed at 100, which the first test reads back.
     */
    private fun arret(ts: Long, raison: Int, description: String = "") =
        Shadows.shadowOf(ctx.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setTimestamp(ts).setReason(raison)
                .setImportance(100).setDescription(description).build())

    @Test fun nouveauxArretsRapportesUneSeuleFois() {
        // The 400-character description comes back cut to 300 characters.
        arret(1_000, REASON_ANR, "x".repeat(400))
        val arrets = nouveauxArrets(ctx)
        assertEquals(1, arrets.length())
        val o = arrets.getJSONObject(0)
        assertEquals(1_000L, o.getLong("survenuA"))
        assertEquals(REASON_ANR, o.getInt("code"))
        assertEquals("ANR — l'application ne répondait plus", o.getString("raison"))
        assertEquals(true, o.getBoolean("grave"))
        assertEquals(100, o.getInt("importance"))
        assertEquals(300, o.getString("description").length)
        // The same record is not reported on a second call.
        assertEquals(0, nouveauxArrets(ctx).length())

        // A record with a later timestamp is still picked up after earlier reports; a
        // self-requested exit is not marked grave.
        arret(2_000, REASON_EXIT_SELF)
        val o2 = nouveauxArrets(ctx).getJSONObject(0)
        assertEquals(2_000L, o2.getLong("survenuA"))
        assertEquals(false, o2.getBoolean("grave"))

        arret(3_000, REASON_OTHER)
        assertEquals("autre raison", nouveauxArrets(ctx).getJSONObject(0).getString("raison"))
        arret(4_000, REASON_DEPENDENCY_DIED)
        assertEquals("autre processus dépendant arrêté", nouveauxArrets(ctx).getJSONObject(0).getString("raison"))
    }

    @Test fun auDelaDeDouzeLesArretsSontPerdus() {
        // Fifteen crashes are added, but only 12 come back, and the other three are not returned
        // on a later call either.
        for (i in 1..15) arret(i * 1_000L, REASON_CRASH)
        assertEquals(12, nouveauxArrets(ctx).length())
        assertEquals(0, nouveauxArrets(ctx).length())
    }

    @Test fun resumeCompteLesAnrAPartDesAutresGraves() {
        // An empty array summarises to null, not to a zero count.
        assertNull(resume(nouveauxArrets(ctx)))
        arret(1_000, REASON_USER_REQUESTED)
        assertEquals("Arrêts du processus relevés par Android : 1", resume(nouveauxArrets(ctx)))
        // Timestamps 2000 to 2003 are distinct and later than 1000, so all four count as new.
        for ((i, raison) in listOf(REASON_ANR, REASON_CRASH_NATIVE, REASON_LOW_MEMORY, REASON_SIGNALED).withIndex()) {
            arret(2_000L + i, raison)
        }
        // The ANR is counted apart; the three other reasons give only two grave stops, so one of
        // them is not classed as grave.
        assertEquals("Arrêts du processus relevés par Android : 4, dont 1 ANR, dont 2 autre(s) arrêt(s) grave(s)",
            resume(nouveauxArrets(ctx)))
    }
}
