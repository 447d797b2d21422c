package org.braleza.kartdelta.session

import java.io.IOException

/**
 * Erro da API com o código [status] e a mensagem recebida.
 */
class ApiException(val status: Int, message: String) : IOException(message)
