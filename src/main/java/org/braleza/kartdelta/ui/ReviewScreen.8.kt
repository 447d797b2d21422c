package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.core.Lap

/**
 * Shows one tappable chip per lap. An empty list shows only the label, and if selected is not in
 * the list no chip is highlighted.
 */
@Composable
private fun LapPicker(label: String, laps: List<Lap>, selected: Lap, onSelect: (Lap) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = smallStyle, modifier = Modifier.width(70.dp))
        // The chips scroll sideways, so a long lap list is neither wrapped nor cut off.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            laps.forEach { lap ->
                val isSelected = lap == selected
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .background(if (isSelected) Kd.flag else Kd.paper, RoundedCornerShape(3.dp))
                        .clickable { onSelect(lap) }
                        .padding(horizontal = 13.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(lap.number.toString(), style = digits(20, color = if (isSelected) Kd.board else Kd.ink))
                }
            }
        }
    }
}
