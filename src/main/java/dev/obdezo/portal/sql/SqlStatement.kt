/*
 * Serializable SQL text plus nullable string arguments, which default to an empty list when
 * omitted.
 */
package dev.obdezo.portal.sql

import kotlinx.serialization.Serializable

@Serializable
data class SqlStatement(
  public val sql: String,
  public val args: List<String?> = emptyList(),
) {
  public companion object
}
