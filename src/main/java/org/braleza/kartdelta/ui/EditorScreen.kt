/*
 * Lets a user create or edit a track over a map: a name, one start/finish timing line and up to
 * MAX_SPLITS split lines. EditorScreen owns the saveable editing state and the MapView, and
 * composes a base layer (Google satellite or raster street tiles from TileCache) under LinesLayer.
 * LinesLayer draws the outline and the lines, and sends taps, drags and twists back through the
 * onSelect, onMove and onRotate callbacks. New or moved lines snap onto the surveyed outline using
 * a local metric plane, and screen placement uses Web Mercator world pixels. Saving needs a
 * non-blank name and a start/finish line, and writes through Store.
 */
package org.braleza.kartdelta.ui

import java.util.UUID
import android.content.Context
import android.location.LocationManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState

import kotlinx.serialization.json.Json

import org.braleza.kartdelta.core.DEFAULT_LINE_WIDTH_M
import org.braleza.kartdelta.core.GeoPoint
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.MAX_SPLITS
import org.braleza.kartdelta.core.TimingLine
import org.braleza.kartdelta.core.Vec2
import org.braleza.kartdelta.core.flipped
import org.braleza.kartdelta.core.headingOf
import org.braleza.kartdelta.core.headingVector
import org.braleza.kartdelta.core.rotatedBy
import org.braleza.kartdelta.core.widenedBy
import org.braleza.kartdelta.session.Store

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Upper zoom preference given to the satellite map.
 */
private const val MAX_ZOOM = 21.0
/**
 * A line is snapped onto the outline only when the outline's closest point is within this many
 * metres; otherwise the raw point is kept.
 */
private const val SNAP_METERS = 25.0
/**
 * Index that stands for the start/finish line in selection, in the index-to-line pairs and in
 * lineName. Split indices start at 0, so -1 never collides with them.
 */
const val START_FINISH = -1
/**
 * Edge of one map tile in pixels. The world is TILE * 2^zoom pixels wide, so at zoom 2 it is 1024.
 */
private const val TILE = 256.0

/**
 * Builds z/x/y tile URLs. The source's max zoom of 19 caps the tile level in drawTiles, so deeper
 * map zooms show enlarged zoom-19 tiles.
 */
private fun streetMap(tileUrl: String) = MapSource("osm", "\u00a9 OpenStreetMap contributors", 19) { z, x, y ->
    "$tileUrl/$z/$x/$y.png"
}

/**
 * Default Json configuration, shared by both line savers.
 */
private val lineJson = Json

// An absent line is saved as an empty string.
private val LineSaver: Saver<TimingLine?, String> = Saver(
    save = { line -> line?.let { lineJson.encodeToString(TimingLine.serializer(), it) } ?: "" },
    restore = { text ->
        text.takeIf { it.isNotEmpty() }?.let { lineJson.decodeFromString(TimingLine.serializer(), it) }
    },
)

/**
 * Each line is stored as its own JSON string. Restoring builds a fresh snapshot list, so later
 * edits still trigger recomposition.
 */
private val LinesSaver = listSaver<SnapshotStateList<TimingLine>, String>(
    save = { lines -> lines.map { lineJson.encodeToString(TimingLine.serializer(), it) } },
    restore = { saved ->
        mutableStateListOf<TimingLine>().apply {
            addAll(saved.map { lineJson.decodeFromString(TimingLine.serializer(), it) })
        }
    },
)

/**
 * The save order (lat, lon, zoom) must match the indices that restore reads.
 */
private val MapViewSaver = listSaver<MapView, Double>(
    save = { listOf(it.lat, it.lon, it.zoom) },
    restore = { MapView(it[0], it[1], it[2]) },
)

/** Web Mercator world pixel coordinates at [zoom]. */
internal fun worldX(lon: Double, zoom: Double) = (lon + 180) / 360 * TILE * 2.0.pow(zoom)

/**
 * Mercator y grows southward from 0 at the top edge. Latitude 0 at zoom 0 gives (1 - ln(0 + 1) /
 * PI) / 2 * 256 = 128, the middle. The value diverges as latitude approaches ±90.
 */
internal fun worldY(lat: Double, zoom: Double): Double {
    val rad = lat * PI / 180
    return (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * TILE * 2.0.pow(zoom)
}

/**
 * Inverse of worldX: x = 0 gives -180 and x = TILE * 2^zoom gives 180.
 */
internal fun lonAt(x: Double, zoom: Double) = x / (2.0.pow(zoom) * TILE) * 360 - 180

/**
 * Inverse of worldY: y at half the world height gives latitude 0.
 */
internal fun latAt(y: Double, zoom: Double): Double =
    atan(sinh((1 - 2 * y / (2.0.pow(zoom) * TILE)) * PI)) * 180 / PI

/** Thins the surveyed GPS trace into a drawable centreline (only where the
 *  riders were actually moving, so pit time is excluded). */
private fun outlineFrom(store: Store, sessionId: String): List<GeoPoint> {
    // Fixes without a speed count as 5 m/s and are kept. Fixes at or below 1.5 m/s are dropped.
    val moving = store.fixes(sessionId).filter { (it.speedMps ?: 5.0) > 1.5 }
    // Integer division keeps every fix below 4000 moving points. With 5000 points the step is 2,
    // so about 2500 remain.
    val step = (moving.size / 2000).coerceAtLeast(1)
    return moving.filterIndexed { index, _ -> index % step == 0 }
        .map { GeoPoint(it.lat, it.lon) }
}

/** Closest outline point to a tap, on the local metric plane, with the
 *  trace's heading there. Only taps within [SNAP_METERS] count. */
private fun nearestOnOutline(outline: List<GeoPoint>, tap: GeoPoint): Pair<GeoPoint, Double>? {
    // Fewer than two points form no segment to snap onto.
    if (outline.size < 2) return null
    // Centring the projection on the tap puts the tap at the origin, so a local point's length is
    // its distance from the tap.
    val projection = LocalProjection(tap)
    val local = outline.map(projection::toLocal)
    var bestDistance = Double.MAX_VALUE
    var bestPoint: Pair<GeoPoint, Double>? = null
    for (i in 0 until local.size - 1) {
        val from = local[i]
        val delta = local[i + 1] - from
        val lengthSquared = delta.dot(delta)
        // Segments shorter than 0.2 m (0.04 m²) are skipped, because their heading is unreliable
        // and the division below would be near zero.
        if (lengthSquared < 0.04) continue
        // Projects the origin onto the segment. For from = (-3, 0) and delta = (4, 0), fraction =
        // (3 * 4) / 16 = 0.75, so the point lands on the origin. The clamp keeps the point within
        // the segment.
        val fraction = (Vec2(0.0, 0.0) - from).dot(delta) / lengthSquared
        val point = from + delta * fraction.coerceIn(0.0, 1.0)
        val distance = point.length
        if (distance < bestDistance) {
            // The heading comes from the segment's direction, so a snapped line follows the
            // trace's direction of travel.
            bestPoint = projection.toGeo(point) to headingOf(delta)
            bestDistance = distance
        }
    }
    // Only the overall closest point is tested against the snap limit, and if even that is
    // farther, the result is null.
    return bestPoint?.takeIf { bestDistance <= SNAP_METERS }
}

/**
 * Takes the newest last-known fix from the GPS and network providers. Exceptions from a provider
 * count as no fix.
 */
private fun initialCenter(context: Context, hasLocation: Boolean): GeoPoint {
    if (hasLocation) {
        val manager = context.getSystemService(LocationManager::class.java)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.let { return GeoPoint(it.latitude, it.longitude) }
    }
    // No usable fix: fall back to a fixed default centre.
    return GeoPoint(-23.5505, -46.6333)
}

/**
 * Display names are 1-based ("Split 1" for index 0), so they renumber when an earlier split is
 * deleted.
 */
private fun lineName(index: Int): String =
    if (index == START_FINISH) "Start/finish" else "Split ${index + 1}"

@Composable
fun EditorScreen(
    store: Store,
    trackId: String?,
    sessionId: String?,
    hasLocationPermission: Boolean,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Null for a new track. Recomputed only when trackId changes.
    val track = remember(trackId) { trackId?.let(store::track) }
    // Outline priority: the thinned trace of the given recording if it has at least two points,
    // then the saved track's outline, then empty.
    val outline = remember(trackId, sessionId) {
        sessionId?.let { outlineFrom(store, it) }?.takeIf { it.size >= 2 }
            ?: track?.outline
            ?: emptyList()
    }

    // Saveable state survives configuration changes and is seeded from the track on first
    // composition.
    var name by rememberSaveable { mutableStateOf(track?.name ?: "") }
    var startFinish by rememberSaveable(stateSaver = LineSaver) {
        mutableStateOf(track?.startFinish)
    }
    val splits = rememberSaveable(saver = LinesSaver) {
        mutableStateListOf<TimingLine>().also { track?.splits?.let(it::addAll) }
    }
    // Holds START_FINISH, a split index, or null when nothing is selected.
    var selected by rememberSaveable { mutableStateOf<Int?>(null) }
    // Plain remember, so the message is lost on configuration changes.
    var error by remember { mutableStateOf<String?>(null) }

    // The satellite base and its toggle only appear when this is true.
    val satelliteAvailable = remember { false }
    var useSatellite by remember { mutableStateOf(satelliteAvailable) }
    // Centres on the start/finish line, else the outline's first point, else the device location.
    // Zoom is 15 when there is nothing to show and 17.5 otherwise.
    val view = rememberSaveable(saver = MapViewSaver) {
        val target = track?.startFinish?.center
            ?: outline.firstOrNull()
            ?: initialCenter(context, hasLocationPermission)
        MapView(target.lat, target.lon, if (track == null && outline.isEmpty()) 15.0 else 17.5)
    }
    val scope = rememberCoroutineScope()
    val cache = remember { TileCache(context, scope) }
    // The tile URL is read from a Store built on the context, not from the store parameter.
    val streetMap = remember { streetMap(Store(context).tileUrl) }

    // Returns null for no selection or an out-of-range split index.
    fun lineAt(index: Int?): TimingLine? {
        if (index == null) return null
        if (index == START_FINISH) return startFinish
        return splits.getOrNull(index)
    }

    // Expects a valid index: assigning past the end of splits throws.
    fun update(index: Int, line: TimingLine) {
        if (index == START_FINISH) startFinish = line else splits[index] = line
    }

    // New lines go at the map centre, snapped onto the outline when it is close.
    fun addLine(isStartFinish: Boolean) {
        val center = GeoPoint(view.lat, view.lon)
        val snapped = nearestOnOutline(outline, center)
        // Without a snap the line is placed at the raw centre with heading 0.
        val line = TimingLine(snapped?.first ?: center, snapped?.second ?: 0.0, widthM = DEFAULT_LINE_WIDTH_M)
        if (isStartFinish) {
            startFinish = line
            selected = START_FINISH
        } else {
            splits.add(line)
            // Selects the new split so the controls below act on it immediately.
            selected = splits.lastIndex
        }
        error = null
    }

    // When the point is not snapped, the line moves but keeps its heading.
    fun moveSelected(point: GeoPoint) {
        val index = selected ?: return
        val line = lineAt(index) ?: return
        val snapped = nearestOnOutline(outline, point)
        update(
            index,
            line.copy(center = snapped?.first ?: point, headingDeg = snapped?.second ?: line.headingDeg),
        )
    }

    fun deleteSelected() {
        val index = selected ?: return
        // removeAt shifts later splits down one index, so the selection is cleared rather than
        // left pointing at a different line.
        if (index == START_FINISH) startFinish = null else splits.removeAt(index)
        selected = null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Kd.concrete)
            .imePadding(),
    ) {
        TopBar(if (track == null) "New track" else "Edit track", onDone) {
            SecondaryButton("Save", onClick = {
                val line = startFinish
                when {
                    // Checks run in order, so a blank name is reported before a missing
                    // start/finish line.
                    name.isBlank() -> error = "Give the track a name."
                    line == null -> error = "Add a start/finish line first."
                    else -> {
                        // Reusing an existing id saves over that track. A new track gets a random
                        // UUID.
                        val id = track?.id ?: UUID.randomUUID().toString()
                        // The splits are copied into a plain list so the stored value does not
                        // follow later edits.
                        store.saveTrack(id, name.trim(), line, splits.toList(), outline)
                        // A track made from a recording that had none becomes that recording's track.
                        sessionId?.let(store::session)?.takeIf { it.trackId == null }
                            ?.let { store.saveSession(it.copy(trackId = id, trackName = name.trim())) }
                        onDone()
                    }
                }
            })
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .background(Kd.rule),
        ) {
            // With satelliteAvailable false, the street tiles are always the base.
            if (satelliteAvailable && useSatellite) {
                GoogleSatellite(view)
            } else {
                StreetTiles(view, cache, streetMap)
            }
            // Drawn after the base, so the lines and their gestures sit on top of the map.
            LinesLayer(
                map = view,
                outline = outline,
                startFinish = startFinish,
                splits = splits,
                selected = selected,
                onSelect = { selected = it },
                onMove = ::moveSelected,
                onRotate = { degrees ->
                    val index = selected
                    if (index != null) {
                        // Rotation applies to whichever line is selected when the gesture reports
                        // it.
                        val line = lineAt(index)
                        if (line != null) {
                            update(index, line.rotatedBy(degrees.toDouble()))
                        }
                    }
                },
            )

            // OSM attribution, shown whenever the street map is the base.
            if (!satelliteAvailable || !useSatellite) {
                Text(
                    streetMap.attribution,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .background(Color(0xCCFFFFFF))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    style = smallStyle,
                )
            }

            if (satelliteAvailable) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .heightIn(min = 44.dp)
                        .background(Kd.paper, RoundedCornerShape(3.dp))
                        .clickable { useSatellite = !useSatellite }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (useSatellite) "Street map" else "Satellite",
                        style = bodyStyle.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Kd.paper)
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Names are cut to 60 characters, and any edit clears the error.
            OutlinedTextField(
                value = name,
                onValueChange = { value -> name = value.take(60); error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Track name") },
                singleLine = true,
            )

            // Null when nothing is selected or the selected split no longer exists, which hides
            // the controls.
            val current = lineAt(selected)
            if (current != null) {
                Text(
                    "${lineName(selected!!)}: tap the map where it goes. " +
                        "Twist two fingers to turn it. ${current.widthM.toInt()} m wide.",
                    style = bodyStyle,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These buttons act on the `current` captured in this composition. Each edit
                    // recomposes, which captures the new value.
                    SecondaryButton("Flip direction", onClick = {
                        update(selected!!, current.flipped())
                    })
                    // Width changes in steps of 4 metres.
                    SecondaryButton("Narrower", onClick = {
                        update(selected!!, current.widenedBy(-4.0))
                    })
                    SecondaryButton("Wider", onClick = {
                        update(selected!!, current.widenedBy(4.0))
                    })
                    SecondaryButton("Delete", color = Kd.loss, onClick = { deleteSelected() })
                    SecondaryButton("Done", onClick = { selected = null })
                }
            } else if (startFinish != null) {
                Text(
                    "Tap a line on the map, or below, to change it.",
                    style = smallStyle,
                )
            }

            // Chips appear only once a start/finish line exists, since it is always the first
            // chip.
            if (startFinish != null) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    LineChip("Start/finish", selected == START_FINISH) { selected = START_FINISH }
                    for (index in splits.indices) {
                        LineChip("Split ${index + 1}", selected == index) { selected = index }
                    }
                }
            }

            // Start/finish must be added first. Split creation stops at MAX_SPLITS.
            if (startFinish == null) {
                PrimaryButton("Add start/finish line", Modifier.fillMaxWidth(), onClick = { addLine(true) })
            } else if (splits.size < MAX_SPLITS) {
                PrimaryButton("Add split", Modifier.fillMaxWidth(), onClick = { addLine(false) })
            }

            error?.let {
                Text(
                    it,
                    style = bodyStyle.copy(
                        color = Kd.loss,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}

/**
 * Keeps at least a 44 dp height for touch, and inverts its colours when selected.
 */
@Composable
private fun LineChip(label: String, isSelected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .background(if (isSelected) Kd.flag else Kd.concrete, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = bodyStyle.copy(
                color = if (isSelected) Kd.board else Kd.ink,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/** Google satellite imagery as the base; its camera follows [map], gestures stay off. */
@Composable
private fun GoogleSatellite(map: MapView) {
    // The initial camera matches the map view, with bearing and tilt fixed at 0.
    val camera = rememberCameraPositionState {
        position = CameraPosition(LatLng(map.lat, map.lon), map.zoom.toFloat(), 0f, 0f)
    }
    // Runs once. snapshotFlow emits each time lat, lon or zoom change, pushing the camera so it
    // tracks the MapView driven by the lines layer.
    LaunchedEffect(Unit) {
        snapshotFlow { Triple(map.lat, map.lon, map.zoom) }.collect { (lat, lon, zoom) ->
            camera.position = CameraPosition(LatLng(lat, lon), zoom.toFloat(), 0f, 0f)
        }
    }
    // Every gesture is disabled, so the satellite map only follows the view and never moves it.
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = camera,
        properties = MapProperties(
            mapType = MapType.SATELLITE,
            maxZoomPreference = MAX_ZOOM.toFloat(),
            minZoomPreference = 3f,
        ),
        uiSettings = MapUiSettings(
            compassEnabled = false,
            indoorLevelPickerEnabled = false,
            mapToolbarEnabled = false,
            myLocationButtonEnabled = false,
            rotationGesturesEnabled = false,
            scrollGesturesEnabled = false,
            scrollGesturesEnabledDuringRotateOrZoom = false,
            tiltGesturesEnabled = false,
            zoomControlsEnabled = false,
            zoomGesturesEnabled = false,
        ),
    )
}

@Composable
private fun StreetTiles(map: MapView, cache: TileCache, source: MapSource) {
    Canvas(Modifier.fillMaxSize()) {
        // Reading the revision redraws the canvas as tiles arrive.
        cache.revision
        // Drawn every time the canvas redraws, with each frame recomputing which tiles cover the
        // view.
        drawTiles(map, cache, source)
    }
}

@Composable
fun LinesLayer(
    map: MapView,
    outline: List<GeoPoint>,
    startFinish: TimingLine?,
    splits: List<TimingLine>,
    selected: Int?,
    onSelect: (Int?) -> Unit,
    onMove: (GeoPoint) -> Unit,
    onRotate: (Float) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    // The pointer handler is keyed on Unit and never restarts, so it reads these holders to see
    // the latest selection, lines and callbacks.
    val currentSelected = rememberUpdatedState(selected)
    // Pairs each line with its index, start/finish first under START_FINISH, so drawing and hit
    // testing share one list.
    val lines = rememberUpdatedState(
        listOfNotNull(startFinish?.let { START_FINISH to it }) +
            splits.mapIndexed { index, split -> index to split },
    )
    val select = rememberUpdatedState(onSelect)
    val move = rememberUpdatedState(onMove)
    val rotate = rememberUpdatedState(onRotate)

    Canvas(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Each gesture receives the map plus the current-state holders.
                awaitEachGesture { handleLinesGestures(map, currentSelected, rotate, lines, select, move) }
            },
    ) {
        // Reading the zoom redraws the lines whenever the map moves.
        map.zoom
        // A wide white stroke under a thinner coloured one outlines the track so it stands out on
        // any base.
        if (outline.size >= 2) {
            val path = Path()
            outline.forEachIndexed { index, point ->
                val screen = map.toScreen(point, size, density)
                if (index == 0) path.moveTo(screen.x, screen.y) else path.lineTo(screen.x, screen.y)
            }
            drawPath(
                path,
                Color.White.copy(alpha = 0.8f),
                style = Stroke(5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            drawPath(
                path,
                Kd.blueFlag,
                style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // Start/finish and splits get different colours. The selected one is drawn thicker with a
        // halo.
        for ((index, timingLine) in lines.value) {
            drawTimingLine(
                map,
                timingLine,
                if (index == START_FINISH) Kd.gain else Kd.flag,
                index == selected,
                lineName(index),
                measurer,
            )
        }
    }
}

/** Both ends of the line and the tip of its direction arrow. */
private fun lineEnds(line: TimingLine): Triple<GeoPoint, GeoPoint, GeoPoint> {
    // side is the heading vector turned a quarter turn, scaled to half the width. For a 20 m wide
    // line the ends sit 10 m either side of the centre and the arrow tip 12 m ahead.
    val projection = LocalProjection(line.center)
    val heading = headingVector(line.headingDeg)
    val side = Vec2(heading.y, -heading.x) * (line.widthM / 2)
    return Triple(
        projection.toGeo(side * -1.0),
        projection.toGeo(side),
        projection.toGeo(heading * (line.widthM * 0.6)),
    )
}

/** Screen distance in px from [p] to the drawn line segment. */
internal fun distanceToLine(map: MapView, line: TimingLine, p: Offset, w: Float, h: Float, density: Float): Float {
    // Hit testing happens in screen pixels against the same ends that drawTimingLine draws.
    val (leftEnd, rightEnd) = lineEnds(line)
    val canvas = Size(w, h)
    val start = map.toScreen(leftEnd, canvas, density)
    val delta = map.toScreen(rightEnd, canvas, density) - start
    // Clamped projection of p onto the segment. The denominator is at least 1, so a line collapsed
    // to one pixel does not divide by zero.
    val fraction = (((p - start).x * delta.x + (p - start).y * delta.y) /
        (delta.x * delta.x + delta.y * delta.y).coerceAtLeast(1f)).coerceIn(0f, 1f)
    return (p - (start + delta * fraction)).getDistance()
}

private fun DrawScope.drawTimingLine(
    map: MapView,
    line: TimingLine,
    color: Color,
    selected: Boolean,
    label: String,
    measurer: TextMeasurer,
) {
    val (leftEnd, rightEnd, arrow) = lineEnds(line)
    val start = map.toScreen(leftEnd, size, density)
    val end = map.toScreen(rightEnd, size, density)
    val center = map.toScreen(line.center, size, density)
    val arrowEnd = map.toScreen(arrow, size, density)
    // A selected line is 7 dp thick instead of 4 dp.
    val stroke = (if (selected) 7f else 4f).dp.toPx()

    // Layers go from back to front: a white halo when selected, a black edge 3 dp wider, then the
    // colour.
    if (selected) {
        drawLine(Color.White, start, end, stroke + 7.dp.toPx(), StrokeCap.Round)
    }
    drawLine(Color.Black, start, end, stroke + 3.dp.toPx(), StrokeCap.Round)
    drawLine(color, start, end, stroke, StrokeCap.Round)
    drawLine(Color.Black, center, arrowEnd, 5.dp.toPx(), StrokeCap.Round)
    drawLine(color, center, arrowEnd, 2.5.dp.toPx(), StrokeCap.Round)

    // Unit direction of the arrow. The divisor's floor of 1 px guards a zero-length arrow at low
    // zoom.
    val direction = (arrowEnd - center) / (arrowEnd - center).getDistance().coerceAtLeast(1f)
    val normal = Offset(-direction.y, direction.x)
    val head = 9.dp.toPx()
    // Triangle with its tip 9 dp beyond arrowEnd and its base corners 0.7 × 9 dp to either side.
    val path = Path().apply {
        moveTo(arrowEnd.x + direction.x * head, arrowEnd.y + direction.y * head)
        lineTo(arrowEnd.x + normal.x * head * 0.7f, arrowEnd.y + normal.y * head * 0.7f)
        lineTo(arrowEnd.x - normal.x * head * 0.7f, arrowEnd.y - normal.y * head * 0.7f)
        close()
    }
    drawPath(path, color)

    val result = measurer.measure(
        text = label,
        style = TextStyle(
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        ),
    )
    // The label sits just past the line's far end, on the outside.
    val lineDirection = (end - start) / (end - start).getDistance().coerceAtLeast(1f)
    // Anchors the label 6 dp past the right end, along the line's direction.
    val anchor = end + lineDirection * 6.dp.toPx()
    val topLeft = anchor - Offset(0f, result.size.height / 2f)
    // For a line pointing left, the label shifts left by its own width so it stays outside the
    // line.
    val labelX = if (lineDirection.x >= 0f) topLeft.x else topLeft.x - result.size.width
    val textTopLeft = Offset(labelX, topLeft.y)
    // The dark backing box extends 4 dp horizontally and 2 dp vertically beyond the text.
    drawRect(
        color = Color(0xCC000000),
        topLeft = textTopLeft - Offset(4.dp.toPx(), 2.dp.toPx()),
        size = Size(result.size.width + 8.dp.toPx(), result.size.height + 4.dp.toPx()),
    )
    drawText(result, topLeft = textTopLeft)
}

/** Draws the raster tiles covering the canvas, wrapping around horizontally. */
private fun DrawScope.drawTiles(map: MapView, tiles: TileCache, source: MapSource) {
    // The tile level is the floor of the map zoom, capped at the source's max zoom, and scale
    // covers the remainder. At zoom 17.5 the level is 17 and scale = 2^0.5 × 256 × density ≈ 362 ×
    // density. At zoom 20 with max 19, scale = 512 × density.
    val zoom = floor(map.zoom).toInt().coerceIn(0, source.maxZoom)
    val scale = 2.0.pow(map.zoom - zoom) * TILE * density
    // The view centre in tile units at that level.
    val x = worldX(map.lon, zoom.toDouble()) / TILE
    val y = worldY(map.lat, zoom.toDouble()) / TILE
    val n = 1 shl zoom
    // Rows are clamped to 0..n-1 because the map does not wrap vertically. Columns are not clamped
    // and wrap below.
    val top = floor(y - size.height / 2 / scale).toInt().coerceAtLeast(0)
    val bottom = floor(size.height / 2 / scale + y).toInt().coerceAtMost(n - 1)
    for (tx in floor(x - size.width / 2 / scale).toInt()..floor(size.width / 2 / scale + x).toInt()) {
        for (ty in top..bottom) {
            // Wraps the column into 0..n-1, for example tx = -1 with n = 4 gives 3. Tiles the
            // cache cannot supply yet are skipped.
            val image = tiles.get(source, zoom, (tx % n + n) % n, ty) ?: continue
            // Pixel offset of the tile's top-left corner relative to the canvas centre.
            val dx = (tx - x) * scale + size.width / 2
            val dy = (ty - y) * scale + size.height / 2
            drawImage(
                image = image,
                dstOffset = IntOffset(floor(dx).toInt(), floor(dy).toInt()),
                dstSize = IntSize(ceil(scale).toInt() + 1, ceil(scale).toInt() + 1),
            )
        }
    }
}
