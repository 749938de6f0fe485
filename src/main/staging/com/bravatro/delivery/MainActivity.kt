// Build staging only, not app code: stands for the real MainActivity (src/main/java), the target of
// the order notification's tap, until the root package joins; deleted then.
package com.bravatro.delivery

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
