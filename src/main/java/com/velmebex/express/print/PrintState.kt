package com.velmebex.express.print

/**
 * Names seven print stages, from Init through connecting and printing to AfterPrint.
 */
enum class PrintState {
    Init,
    BeforeConnect,
    Connect,
    AfterConnect,
    BeforePrint,
    Print,
    AfterPrint
}
