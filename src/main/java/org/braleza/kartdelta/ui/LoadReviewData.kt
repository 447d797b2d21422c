package org.braleza.kartdelta.ui

import org.braleza.kartdelta.core.analyzeSession
import org.braleza.kartdelta.session.Store

/** Load and analyse a saved session. Null when the session isn't found;
 *  no analysis when the session has no known track. */
internal suspend fun loadReviewData(store: Store, sessionId: String): ReviewData? {
    // A missing session gives null. A session with an unknown track still loads its fixes.
    val meta = store.session(sessionId) ?: return null
    val track = store.trackFor(meta)
    val fixes = store.fixes(sessionId)
    // With no known track there is nothing to analyse against, so analysis stays null while meta
    // and fixes are still returned.
    val analysis = track?.let {
        analyzeSession(
            it, fixes,
            marks = store.modeMarks(sessionId),
            zonePlan = store.zonePlan(it.id),
        )
    }
    return ReviewData(meta, track, fixes, analysis)
}
