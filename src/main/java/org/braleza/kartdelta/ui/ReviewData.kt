package org.braleza.kartdelta.ui

import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.SessionAnalysis
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.SessionMeta

// ── A vista da corrida ────────────────────────────────────────────────────

class ReviewData(
    val meta: SessionMeta,
    val track: Track?,
    val fixes: List<RawFix>,
    val analysis: SessionAnalysis?,
)
