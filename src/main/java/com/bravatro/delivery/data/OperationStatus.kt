/*
 * Lifecycle states of a PendingOperation; new operations start as PENDING by default.
 */
package com.bravatro.delivery.data

enum class OperationStatus { PENDING, COMPLETED, FAILED }
