/*
 * Wraps the view model's closeWeather as a reusable no-argument callback.
 */
package com.bravilia.aa.nativeapp

fun closeWeatherAction(viewModel: SessionViewModel): () -> Unit =
    viewModel::closeWeather
