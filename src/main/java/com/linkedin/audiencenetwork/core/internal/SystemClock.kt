/*
 * The Clock that reads the system's wall clock.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp

internal class SystemClock : Clock {
    override val currentTimestamp: Timestamp
        get() = Timestamp(System.currentTimeMillis())
}
