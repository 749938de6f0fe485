/*
 * Classifies drivers as OWN or EXTERNAL; DemoData provides one of each.
 */
package com.bravatro.delivery.core

enum class DriverType {
    OWN,
    EXTERNAL,
}
