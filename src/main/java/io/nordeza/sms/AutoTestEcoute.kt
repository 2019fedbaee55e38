package io.nordeza.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Essai technique de l'ecoute des notifications. Poste une notification
 * INERTE portant le marqueur NORDEZA-AUTOTEST-ECOUTE en titre, et garde
 * l'heure du lancement de l'essai et celle ou la notification a ete vue.
 *
 * AUCUN acces enabled_notification_listeners, aucun settings put : on ne fait
 * que poster une notification ordinaire.
 */
object AutoTestEcoute {

    const val MARQUEUR = "NORDEZA-AUTOTEST-ECOUTE"
    private const val CANAL = "nordeza-autotest-ecoute"
    private const val PREFS = "nordeza"
    /**
     * With a fixed id, each lancer replaces the previous test notification, and retirer cancels it
     * by the same id.
     */
    private const val ID_NOTIF = 90871

    /**
     * Returns 0 when no time was ever recorded or the preferences could not be read.
     */
    fun vuA(ctx: Context): Long = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("autotest_ecoute_vu_at", 0L)
    } catch (_: Throwable) { 0L }

    fun lanceA(ctx: Context): Long = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("autotest_ecoute_lance_at", 0L)
    } catch (_: Throwable) { 0L }

    /** Note l'heure a laquelle la notification d'essai a ete vue. */
    fun noterVu(ctx: Context) {
        try {
            ctx.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong("autotest_ecoute_vu_at", System.currentTimeMillis()).apply()
        } catch (_: Throwable) {}
    }

    fun lancer(ctx: Context): Boolean {
        val app = ctx.applicationContext
        return try {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when absent, so an existing one keeps its settings.
            // Channels require API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CANAL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CANAL, Marque.NOM + " — essai d'ecoute",
                        NotificationManager.IMPORTANCE_LOW))
            }
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(app, CANAL) else @Suppress("DEPRECATION") Notification.Builder(app)
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(MARQUEUR)
                .setContentText("Essai technique de l'ecoute des notifications.")
                .setAutoCancel(true)
            // The launch time is stored before notify. If this write fails, the notification is
            // still posted.
            try {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("autotest_ecoute_lance_at", System.currentTimeMillis()).apply()
            } catch (_: Throwable) {}
            nm.notify(ID_NOTIF, b.build())
            // True only means notify did not throw, not that the notification was seen. noterVu
            // records that separately.
            true
        } catch (_: Throwable) { false }
    }

    fun retirer(ctx: Context) {
        try {
            (ctx.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(ID_NOTIF)
        } catch (_: Throwable) {}
    }
}
