package com.torralix.app.ui.common

/** A status label with its color and whether it should pulse. */
data class BzStatus(val label: String, val color: Int, val pulse: Boolean)
