package org.braleza.kartdelta.core

/**
 * Divisão da volta em ZONAS.
 */

/** Nome de exibição da zona (índice a partir de 0): T1, T2… */
fun zoneName(index: Int): String = "T${index + 1}"
