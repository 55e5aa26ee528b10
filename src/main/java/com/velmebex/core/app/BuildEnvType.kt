package com.velmebex.core.app

/**
 * 编译环境:
 *
 * Online: 上线环境
 * Develop: 开发环境
 */
enum class BuildEnvType {
    Online,
    Develop,
    /**
     * Training pins serverMode to "2" and shows the training badge without the server picker.
     */
    Training
}
