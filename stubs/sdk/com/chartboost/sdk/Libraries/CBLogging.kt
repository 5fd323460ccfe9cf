// Stand-in for Chartboost's logging levels (not served), beside the Chartboost stand-in.
package com.chartboost.sdk.Libraries

class CBLogging {
    enum class Level { ALL }
}
