package dev.obdezo.portal.sql

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

/**
 * In-memory [SqlCursor] over a list of rows. Every value is held as a string and parsed by the
 * typed getters.
 */
internal class ListCursor(private val rows: List<SqlRow>) : SqlCursor {
    /**
     * Starts before the first row, so next() must be called before any getter.
     */
    private var index = -1

    override fun next(): QueryResult<Boolean> {
        index++
        return QueryResult.Value(index < rows.size)
    }

    private fun at(i: Int): String? = rows[index].values.getOrNull(i)

    override fun getString(index: Int): String? = at(index)
    override fun getLong(index: Int): Long? = at(index)?.toLongOrNull()
    override fun getDouble(index: Int): Double? = at(index)?.toDoubleOrNull()
    /**
     * Only "true" or "false" parse; any other text yields null.
     */
    override fun getBoolean(index: Int): Boolean? = at(index)?.toBooleanStrictOrNull()
    override fun getBytes(index: Int): ByteArray? = at(index)?.toByteArray(Charsets.ISO_8859_1)
}
