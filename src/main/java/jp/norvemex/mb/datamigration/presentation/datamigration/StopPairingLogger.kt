/*
 * Function object that returns the fixed log text "stopPairing()" when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object StopPairingLogger : () -> String {
    override fun invoke(): String = "stopPairing()"
}
