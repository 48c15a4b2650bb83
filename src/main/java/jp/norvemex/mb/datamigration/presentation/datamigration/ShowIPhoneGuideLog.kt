/*
 * Returns a constant debug line naming the showIPhoneGuide call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowIPhoneGuideLog : () -> String {
  override fun invoke(): String = "showIPhoneGuide()"
}
