/*
 * Purchases implementation with no store; every purchase reports a null token.
 */
package org.braleza.kartdelta.session

/** Sem loja nesta superfície. */
object NoPurchases : Purchases {
    override val available = false
    /**
     * Calls back at once with null, whatever the productId.
     */
    override fun buy(productId: String, onToken: (String?) -> Unit) = onToken(null)
}
