/*
 * A rule failure carrying a machine code next to its user-facing message.
 */
package com.bravatro.delivery.core

class DomainException(val code: String, override val message: String) : IllegalArgumentException(message)
