/*
 * Room entity for table demo_snapshot holding a text payload keyed by id, which defaults to 1.
 */
package com.bravatro.delivery.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "demo_snapshot")
internal data class DemoRow(
    @PrimaryKey val id: Int = 1,
    val payload: String
)
