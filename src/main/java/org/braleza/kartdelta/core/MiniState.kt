/*
 * Declares five plain enum constants that carry no data or behaviour.
 */
package org.braleza.kartdelta.core

enum class MiniState { PENDING, PURPLE, GREEN, YELLOW, UNKNOWN }
