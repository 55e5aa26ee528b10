package com.velmebex.core.app

/**
 * The server a build talks to; ExpressApplication.getServerMode() maps the codes "0", "1", "2" to it.
 */
enum class ServerMode {
    ONLINE,
    DEVELOP,
    TRAINING
}
