/*
 * The four lifecycle states an offline map region can show.
 */
package com.bravatro.delivery.offline

enum class OfflineMapRegionStatus { DOWNLOADING, PAUSED, COMPLETE, ERROR }
