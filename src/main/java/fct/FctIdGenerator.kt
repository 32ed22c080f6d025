/*
 * Makes a fresh random UUID string on every call.
 */
package fct

import java.util.UUID

object FctIdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
