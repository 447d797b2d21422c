package org.braleza.kartdelta.session

// ============================================================
// Preferences
// ============================================================

/** Allowed volume-up choices. */
val VOLUME_UP_CHOICES = listOf("callout", "flag", "off")
