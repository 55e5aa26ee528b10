/*
 * The two roles a contact position can take: courier or keeper.
 */
package com.velmebex.express.call

enum class ContactPositionCategory {

    POSITION_COURIER,
    POSITION_KEEPER
}
