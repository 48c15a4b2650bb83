/*
 * Supplies the fixed debug text logged when the image loader has no activity.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

internal object ActivityNullImageMessage : () -> String {
    override fun invoke(): String {
        return "Activity is null."
    }
}
