package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Cabeçalho de um backup — metadados apenas, mantidos separados dos dados.
 */
@Serializable
data class BackupManifest(
    /** Versão do formato de backup. */
    val kartDeltaBackup: Int = Backup.FORMAT,
    val createdAtMs: Long,
    /** Origem do backup. */
    val from: String,
    val sessions: Int,
    val tracks: Int,
    val laps: Int,
) {
    fun encode(): String = json.encodeToString(this)

    companion object {
        // Unknown keys are ignored so manifests with extra fields still decode. Defaults are
        // encoded so kartDeltaBackup is written even when it is 1.
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        // Malformed text or a missing required field yields null instead of an exception.
        fun decode(text: String): BackupManifest? =
            runCatching { json.decodeFromString<BackupManifest>(text) }.getOrNull()
    }
}
