/*
 * Checks the listening self-test, which posts a notification with id 90871 titled MARQUEUR and
 * records when it was launched. noterVu stores a separate "seen" time, and retirer cancels the
 * notification. The second test shows that an existing channel is reused as it is.
 */
package io.nordeza.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class AutoTestEcouteTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!

    @Test fun lancerVoirEtRetirer() {
        // With nothing launched yet, both stored times read 0.
        assertEquals(0L, AutoTestEcoute.lanceA(ctx))
        assertEquals(0L, AutoTestEcoute.vuA(ctx))
        val lance = System.currentTimeMillis()
        assertTrue(AutoTestEcoute.lancer(ctx))
        val notif = Shadows.shadowOf(nm).getNotification(90871)
        assertEquals(AutoTestEcoute.MARQUEUR, notif.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("nordeza-autotest-ecoute", notif.channelId)
        assertEquals("Nordeza — essai d'ecoute", nm.getNotificationChannel(notif.channelId).name)
        val lanceA = AutoTestEcoute.lanceA(ctx)
        // The launch time must fall between the clock readings taken around the call.
        assertTrue(lanceA in lance..System.currentTimeMillis())
        assertEquals(0L, AutoTestEcoute.vuA(ctx))

        // The short pause keeps the seen time apart from the launch time.
        Thread.sleep(5)
        val vu = System.currentTimeMillis()
        AutoTestEcoute.noterVu(ctx)
        assertTrue(AutoTestEcoute.vuA(ctx) in vu..System.currentTimeMillis())
        // Marking the notification as seen leaves the launch time unchanged.
        assertEquals(lanceA, AutoTestEcoute.lanceA(ctx))

        AutoTestEcoute.retirer(ctx)
        assertNull(Shadows.shadowOf(nm).getNotification(90871))
    }

    @Test fun lancerGardeLeCanalExistant() {
        // The channel is created beforehand under a different name, and lancer must not rename it.
        nm.createNotificationChannel(NotificationChannel("nordeza-autotest-ecoute", "Réglé", NotificationManager.IMPORTANCE_HIGH))
        assertTrue(AutoTestEcoute.lancer(ctx))
        assertEquals("Réglé", nm.getNotificationChannel("nordeza-autotest-ecoute").name)
    }
}
