/*
 * Supplies the fixed debug text logged when the video loader has no activity.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

internal object ActivityNullVideoMessage : () -> String {
    override fun invoke(): String {
        return "Activity is null."
    }
}
