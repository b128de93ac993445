/*
 * Adapts a SQLDelight driver to a host that takes SQL plus string arguments and answers with rows
 * and an affected-row count. Each statement's binder first fills a StringArgs, whose values become
 * the argument list. The host call sits inside a QueryResult.AsyncValue, so it runs when the
 * caller awaits. Query rows are handed to the mapper through a ListCursor. Transactions are
 * refused and listener calls are ignored.
 */
package dev.obdezo.portal.sql

import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * [SqlDriver] that runs each statement through a [HostSqlDriver] and reads the rows that come
 * back through a [ListCursor]. Every bound value travels as a string, bytes as one ISO-8859-1 char each.
 */
class HostBackedSqlDriver(private val host: HostSqlDriver) : SqlDriver {
    /**
     * Holds one slot per declared parameter; a slot that is never bound, or bound to null, stays
     * null.
     */
    private class StringArgs(parameters: Int) : SqlPreparedStatement {
        val values = arrayOfNulls<String>(parameters)

        override fun bindBytes(index: Int, bytes: ByteArray?) { values[index] = bytes?.toString(Charsets.ISO_8859_1) }
        override fun bindLong(index: Int, long: Long?) { values[index] = long?.toString() }
        override fun bindDouble(index: Int, double: Double?) { values[index] = double?.toString() }
        override fun bindString(index: Int, string: String?) { values[index] = string }
        override fun bindBoolean(index: Int, boolean: Boolean?) { values[index] = boolean?.toString() }
    }

    /**
     * The binder runs now, not at await, so later changes to bound objects do not reach the host;
     * with no binder every slot is null.
     */
    private fun args(parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?): List<String?> =
        StringArgs(parameters).apply { binders?.invoke(this) }.values.toList()

    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val args = args(parameters, binders)
        // Every row the host returns goes to the cursor before the mapper starts reading.
        return QueryResult.AsyncValue { mapper(ListCursor(host.execute(sql, args).rows)).await() }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> {
        val args = args(parameters, binders)
        // Nothing is sent to the host until the result is awaited.
        return QueryResult.AsyncValue { host.execute(sql, args).rowsAffected }
    }

    /**
     * Throws at once, so any SQLDelight transaction block fails before its body runs.
     */
    override fun newTransaction(): QueryResult<Transacter.Transaction> =
        throw UnsupportedOperationException("HostSqlDriver has no transactions")

    /**
     * Always null, because a transaction can never be opened.
     */
    override fun currentTransaction(): Transacter.Transaction? = null

    /**
     * Listeners are not stored, so notifyListeners below never reaches them.
     */
    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {}
    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {}
    override fun notifyListeners(vararg queryKeys: String) {}

    /**
     * Closing this driver closes the host driver too.
     */
    override fun close() = host.close()
}
