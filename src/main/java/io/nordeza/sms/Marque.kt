package io.nordeza.sms

/** Nom du produit, tel que l'affichent les notifications. */
object Marque {
    const val NOM = "Nordeza"
}
