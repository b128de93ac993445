/*
 * Serializable query result pairing returned rows with an affected-row count, each defaulting when
 * absent.
 */
package dev.obdezo.portal.sql

import kotlinx.serialization.Serializable

@Serializable
data class SqlRows(
  public val rows: List<SqlRow> = emptyList(),
  public val rowsAffected: Long = 0,
) {
  public companion object
}
