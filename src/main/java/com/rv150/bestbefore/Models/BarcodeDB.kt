/*
 * Maps a barcode record to a Room table row keyed by its code, and converts between that row and
 * Barcode in both directions.
 */
package com.rv150.bestbefore.Models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class BarcodeDB(@PrimaryKey val code: String,
                     @ColumnInfo(name = "NAME") val name: String,
                     @ColumnInfo(name = "OWN_ID") val id: Long,
                     @ColumnInfo(name = "DATE") val date: Long,
                     @ColumnInfo(name = "DONT_SEND") val dontSend: Int,
                     @ColumnInfo(name = "PHOTO") var photo: Long = 0
): Serializable
{
    fun toNetworkModel(): Barcode {
        // The photo value is not passed to Barcode.
        return Barcode(code,name,id,date,dontSend)
    }
    companion object {
        @JvmStatic fun from(model: Barcode): BarcodeDB{
            // Photo takes its default of 0 here.
            return BarcodeDB(model.code, model.name, model.id, model.date, model.dontSend)
        }
    }
}
