package com.bravatro.delivery.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
internal interface DemoDao {
    /**
     * The demo state is a single row with id 1; write replaces it on conflict.
     */
    @Query("SELECT * FROM demo_snapshot WHERE id = 1") suspend fun read(): DemoRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun write(row: DemoRow)
    @Query("SELECT * FROM demo_snapshot WHERE id = 1") fun observe(): Flow<DemoRow?>
}
