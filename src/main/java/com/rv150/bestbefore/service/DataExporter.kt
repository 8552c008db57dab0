/*
 * exportData loads all products and groups and maps each group id to its name. It then groups the
 * products under those names and streams the map as UTF-8 JSON through Gson. readData parses the
 * same shape back using the shared type. Group ids aren't written, so a reader rebuilds group
 * membership from the names alone.
 */
package com.rv150.bestbefore.service

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rv150.bestbefore.Models.Product
import com.rv150.bestbefore.database.GroupDao
import com.rv150.bestbefore.database.ProductDao

import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * Writes the app's products to a JSON file and reads them back: an object that maps each group
 * name ("" for products without a group) to the list of its products.
 */
object DataExporter {
    private val gson = Gson()
    /**
     * The anonymous TypeToken subclass keeps the full generic type at run time, which Gson needs
     * to rebuild the Product lists.
     */
    private val type = object : TypeToken<Map<String, List<Product>>>() {}.type

    /** Returns false, writing nothing, when there are no products to export. */
    fun exportData(outputStream: OutputStream, context: Context): Boolean {
        val products = ProductDao.getInstance(context).getAll()
        if (products.isEmpty()) {
            // Closed on this path too, so the stream is closed on both return paths.
            outputStream.close()
            return false
        }
        val groupNames = GroupDao.getInstance(context).getAll().associate { it.id to it.name }
        // A product whose group id matches no group, such as the no-group -1, is filed under the
        // empty-string key.
        val data = products.groupBy { groupNames[it.groupId] ?: "" }
        // use closes the writer, and with it the stream, after Gson writes.
        OutputStreamWriter(outputStream, Charsets.UTF_8).use { gson.toJson(data, type, it) }
        return true
    }

    fun readData(inputStream: InputStream, context: Context): Map<String, List<Product>> {
        return InputStreamReader(inputStream, Charsets.UTF_8).use { gson.fromJson(it, type) }
    }
}
