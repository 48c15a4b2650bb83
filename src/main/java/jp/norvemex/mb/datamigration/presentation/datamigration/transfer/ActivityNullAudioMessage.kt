/*
 * Supplies the fixed debug text logged when the audio loader has no activity.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

internal object ActivityNullAudioMessage : () -> String {
    override fun invoke(): String {
        return "Activity is null."
    }
}
