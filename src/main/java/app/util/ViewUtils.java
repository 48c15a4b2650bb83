/*
 * Provides view helpers: version-aware wrappers for reading colors and parsing HTML, plus two
 * binders that style and fill a row. The row is made of a checkbox and size, time and count text
 * views. applyEnabledStyle and bindTransferSize resolve colors or strings only when Resources is
 * non-null, and they skip any view passed as null. Callers may therefore pass partial rows.
 */
package app.util;

import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ViewUtils {
	public static final ViewUtilsCompanion companion = new ViewUtilsCompanion((DefaultConstructorMarker) null);

	public static final class ViewUtilsCompanion {
		public ViewUtilsCompanion(final DefaultConstructorMarker marker) {
			this();
		}

		public final int getColorCompat(final Resources resources, final int colorResId) {
			Intrinsics.checkNotNullParameter(resources, "resources");
			// From API 23 the theme-aware overload is used with a null theme. Older releases use
			// the single-argument form.
			if (Build.VERSION.SDK_INT >= 23) {
				return resources.getColor(colorResId, (Resources.Theme) null);
			}
			return resources.getColor(colorResId);
		}

		public final Spanned fromHtmlCompat(final String s) {
			Intrinsics.checkNotNullParameter(s, "htmlText");
			Spanned spanned;
			String message;
			if (Build.VERSION.SDK_INT >= 24) {
				spanned = Html.fromHtml(s, 256);
				// The message string only labels the non-null check that follows; it does not
				// affect parsing.
				message = "{\n                Html.f\u2026CSS_COLORS)\n            }";
			} else {
				spanned = Html.fromHtml(s);
				message = "{\n                Html.f\u2026l(htmlText)\n            }";
			}
			Intrinsics.checkNotNullExpressionValue(spanned, message);
			return spanned;
		}

		public final void applyEnabledStyle(final Resources resources, final boolean enabled, final CheckBox checkBox, final TextView sizeView,
				final TextView timeView, final TextView countView, final int checkBoxIcon) {
			int checkBoxColor;
			// Enabled rows use text_dark for the checkbox and light_grey for the other views.
			// Disabled rows use text_disable and light_grey_30.
			if (enabled) {
				checkBoxColor = jp.norvemex.mb.datamigration.R.color.text_dark;
			} else {
				checkBoxColor = jp.norvemex.mb.datamigration.R.color.text_disable;
			}
			int textColor;
			if (enabled) {
				textColor = jp.norvemex.mb.datamigration.R.color.light_grey;
			} else {
				textColor = jp.norvemex.mb.datamigration.R.color.light_grey_30;
			}
			if (checkBox != null) {
				checkBox.setEnabled(enabled);
			}
			if (checkBox != null) {
				checkBox.setFocusable(enabled);
			}
			if (checkBox != null) {
				// The icon becomes the left drawable even when resources is null, and the zeros
				// leave the other sides empty.
				checkBox.setCompoundDrawablesWithIntrinsicBounds(checkBoxIcon, 0, 0, 0);
			}
			if (resources != null) {
				if (checkBox != null) {
					checkBox.setTextColor(getColorCompat(resources, checkBoxColor));
				}
				if (sizeView != null) {
					sizeView.setTextColor(getColorCompat(resources, textColor));
				}
				if (timeView != null) {
					timeView.setTextColor(getColorCompat(resources, textColor));
				}
				if (countView != null) {
					countView.setTextColor(getColorCompat(resources, textColor));
				}
			}
		}

		public final void bindTransferSize(final Resources resources, final long count, final long size, final TextView sizeView, final TextView timeView, final TextView countView) {
			final long gigabyte = 1073741824L;
			if (resources != null) {
				if (timeView != null) {
					timeView.setText(resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_total_transferred_size, Long.valueOf(count)));
				}
				// Integer division picks the largest unit that holds at least one whole unit, then
				// double division keeps the fraction. For example, 1,572,864 bytes is below 1 GiB
				// but reaches 1 MiB, so 1.5 is shown with the megabyte string.
				if (size / gigabyte >= 1L) {
					if (sizeView != null) {
						sizeView.setText(resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_gigabyte_size, Double.valueOf((double) size / gigabyte)));
					}
				} else {
					final long megabyte = 1048576L;
					if (size / megabyte >= 1L) {
						if (sizeView != null) {
							sizeView.setText(resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_megabyte_size, Double.valueOf((double) size / megabyte)));
						}
					} else {
						// Anything under 1 MiB uses kilobytes, including 0 and negative sizes; 512
						// bytes shows as 0.5.
						final long kilobyte = 1024L;
						if (sizeView != null) {
							sizeView.setText(resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_kilobyte_size, Double.valueOf((double) size / kilobyte)));
						}
					}
				}
			}
			// Visibility is applied even when resources is null. 0 is View.VISIBLE and 8 is
			// View.GONE, so the count view ends up hidden.
			if (timeView != null) {
				timeView.setVisibility(0);
			}
			// Both literals are equal, so this branch always runs and sizeView is shown whenever
			// it is non-null.
			if (Intrinsics.areEqual("sp", "sp")) {
				if (sizeView != null) {
					sizeView.setVisibility(0);
				}
			}
			if (countView != null) {
				countView.setVisibility(8);
			}
		}

		private ViewUtilsCompanion() {
		}
	}
}
