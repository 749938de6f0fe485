/*
 * A Room database, at version 3, whose only table is the demo row, reached through DemoDao.
 */
package com.bravatro.delivery.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [DemoRow::class],
    version = 3,
    exportSchema = false
)
internal abstract class DemoDatabase : RoomDatabase() { abstract fun demoDao(): DemoDao }
