package org.braleza.kartdelta

/**
 * In-memory flag that makes the launch splash show only once per process. A
 * top-level `object` is a process-lifetime singleton, so it resets on a fresh app start.
 */
internal object SplashGate {
    /** True once the splash has been shown (or skipped) this process lifetime. */
    var shown = false
}
