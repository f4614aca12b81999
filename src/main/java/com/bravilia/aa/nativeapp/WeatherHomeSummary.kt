package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The weather row on Home: the current temperature and sky of the forecast; a tap opens the
 * forecast screen. Nothing shows before a forecast is at hand, or while showCurrentWeather is off.
 */
@Composable
fun WeatherHomeSummary(model: SessionViewModel, showCurrentWeather: Boolean) {
    val view by model.weather.collectAsStateWithLifecycle()
    LaunchedEffect(model) { model.refreshWeather(force = false) }
    val forecast = view.forecast ?: return
    if (!showCurrentWeather) return
    val shape = RoundedCornerShape(20.dp)
    WeatherSky(
        code = forecast.code,
        daylight = forecast.daylight(System.currentTimeMillis()),
        compact = true,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(shape)
            .clickable(role = Role.Button, onClick = model::openWeather),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "${roundWeatherTemperature(forecast.temperature)}°",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = weatherCondition(forecast.code).label,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
            )
        }
    }
}
