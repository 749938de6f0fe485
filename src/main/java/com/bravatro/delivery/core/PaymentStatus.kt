/*
 * Lists three payment states: paid, cash still due, or held for review.
 */
package com.bravatro.delivery.core

enum class PaymentStatus {
    PAID,
    CASH_DUE,
    REVIEW,
}
