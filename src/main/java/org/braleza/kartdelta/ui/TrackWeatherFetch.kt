package org.braleza.kartdelta.ui

import android.content.Context

import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.TrackWeather
import org.braleza.kartdelta.session.WeatherSource

/** The weather at the centre of a track's start/finish line. */
internal suspend fun fetchTrackWeather(context: Context, track: Track): TrackWeather =
    WeatherSource.fetch(
        context,
        track.id,
        track.startFinish.center.lat,
        track.startFinish.center.lon,
    )
