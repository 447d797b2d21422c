/*
 * Declares four named split colours, with no properties or behaviour.
 */
package org.braleza.kartdelta.core

enum class SplitColor { PURPLE, GREEN, YELLOW, NEUTRAL }
