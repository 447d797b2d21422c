package org.braleza.kartdelta.session

/**
 * Ponte com as compras dentro do app.
 */
interface Purchases {
  val available: Boolean

  /**
   * Dispara a compra do produto; o token da compra é entregue em `onToken`.
   */
  fun buy(productId: String, onToken: (String?) -> Unit)

  /**
   * Product id list shared across implementations, reachable as Purchases.PRODUCTS without an
   * instance.
   */
  companion object {
    /** IDs dos produtos à venda. */
    val PRODUCTS = listOf("pro_month", "pro_year", "event_pass")
  }
}
