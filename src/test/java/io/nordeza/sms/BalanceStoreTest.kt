/*
 * Checks the per-network balance store, the amount parser and the relative-time text. Entries are
 * read and written by network key, and unreadable stored data reads as empty until the next set
 * replaces it.
 */
package io.nordeza.sms

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BalanceStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun soldesRangesParReseau() {
        BalanceStore.set(ctx, "orange", BalanceStore.Entry(350, "Solde 350 F", 10L))
        // An entry whose amount is null is stored and read back equal.
        BalanceStore.set(ctx, "free", BalanceStore.Entry(null, "illisible", 20L))
        assertEquals(BalanceStore.Entry(350, "Solde 350 F", 10L), BalanceStore.get(ctx, "orange"))
        assertEquals(BalanceStore.Entry(null, "illisible", 20L), BalanceStore.get(ctx, "free"))
        assertNull(BalanceStore.get(ctx, "expresso"))
    }

    @Test fun jsonIllisibleRemplace() {
        // Writes broken text under the key the store reads.
        ctx.getSharedPreferences("nordeza", Context.MODE_PRIVATE).edit().putString("balanceStore", "{casse").commit()
        assertNull(BalanceStore.get(ctx, "orange"))
        BalanceStore.set(ctx, "orange", BalanceStore.Entry(5, "5 F", 1L))
        assertEquals(5, BalanceStore.get(ctx, "orange")?.amount)
    }

    @Test fun parseAmount() {
        // Each currency suffix, with or without a space before it, gives 350.
        for (texte in listOf("350 F", "350 F CFA", "350F", "350 XOF", "350 frs")) {
            assertEquals(texte, 350, BalanceStore.parseAmount(texte))
        }
        // From this message the balance is taken, not the 100 sent; the dot acts as a thousands
        // separator and the ",75" decimals are dropped, giving 2500.
        assertEquals(2500, BalanceStore.parseAmount("Envoi de 100 F. Votre solde: 2.500,75 FCFA"))
        // Spaces between digit groups are joined, giving 1500000.
        assertEquals(1_500_000, BalanceStore.parseAmount("Credit 1 500 000 F"))
        assertNull(BalanceStore.parseAmount("  "))
        // An amount this large is rejected and gives null.
        assertNull(BalanceStore.parseAmount("Solde 200 000 000 F"))
        assertNull(BalanceStore.parseAmount("Aucun montant"))
    }

    @Test fun formatRelative() {
        val maintenant = System.currentTimeMillis()
        // A timestamp of 0 means no update has ever happened.
        assertEquals("jamais", BalanceStore.formatRelative(ctx, 0L))
        assertEquals("à l'instant", BalanceStore.formatRelative(ctx, maintenant))
        assertEquals("il y a 5 min", BalanceStore.formatRelative(ctx, maintenant - 5 * 60_000))
        assertEquals("il y a 1 h", BalanceStore.formatRelative(ctx, maintenant - 60 * 60_000))
        // 1440 minutes reads as one day, not as 24 hours.
        assertEquals("il y a 1 j", BalanceStore.formatRelative(ctx, maintenant - 1_440 * 60_000L))
    }
}
