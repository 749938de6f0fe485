/*
 * Names the nine outcomes NavigationFlowPolicy.evaluate can return.
 */
package com.bravatro.delivery.navigation

enum class NavigationFlowPlan { IDLE, SUSPEND, GUIDE, WAIT_GPS, WAIT_INTERNET, WAIT_SERVER, WAIT_COOLDOWN, WAIT_PROVIDER, CALCULATE }
