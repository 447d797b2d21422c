package org.braleza.kartdelta.ui

import org.braleza.kartdelta.session.RoomBoard

/** Estado de compartilhamento da equipe junto com a tabuleta. */
class BoardTeam(val sharing: Boolean, val board: RoomBoard?)
