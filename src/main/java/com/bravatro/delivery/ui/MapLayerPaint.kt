/*
 * Pairs a layer id with named paint values of any type.
 */
package com.bravatro.delivery.ui

data class MapLayerPaint(val id: String, val values: Map<String, Any>)
