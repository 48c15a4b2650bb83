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

		public final int getColorCompat(final Resources resources, final int n) {
			Intrinsics.checkNotNullParameter(resources, "resources");
			if (Build.VERSION.SDK_INT >= 23) {
				return resources.getColor(n, (Resources.Theme) null);
			}
			return resources.getColor(n);
		}

		public final Spanned fromHtmlCompat(final String s) {
			Intrinsics.checkNotNullParameter(s, "htmlText");
			Spanned spanned;
			String message;
			if (Build.VERSION.SDK_INT >= 24) {
				spanned = Html.fromHtml(s, 256);
				message = "{\n                Html.f\u2026CSS_COLORS)\n            }";
			} else {
				spanned = Html.fromHtml(s);
				message = "{\n                Html.f\u2026l(htmlText)\n            }";
			}
			Intrinsics.checkNotNullExpressionValue(spanned, message);
			return spanned;
		}

		public final void applyEnabledStyle(final Resources resources, final boolean enabled, final CheckBox checkBox, final TextView textView,
				final TextView textView2, final TextView textView3, final int n) {
			int n2;
			if (enabled) {
				n2 = jp.norvemex.mb.datamigration.R.color.text_dark;
			} else {
				n2 = jp.norvemex.mb.datamigration.R.color.text_disable;
			}
			int n3;
			if (enabled) {
				n3 = jp.norvemex.mb.datamigration.R.color.light_grey;
			} else {
				n3 = jp.norvemex.mb.datamigration.R.color.light_grey_30;
			}
			if (checkBox != null) {
				checkBox.setEnabled(enabled);
			}
			if (checkBox != null) {
				checkBox.setFocusable(enabled);
			}
			if (checkBox != null) {
				checkBox.setCompoundDrawablesWithIntrinsicBounds(n, 0, 0, 0);
			}
			if (resources != null) {
				if (checkBox != null) {
					checkBox.setTextColor(getColorCompat(resources, n2));
				}
				if (textView != null) {
					textView.setTextColor(getColorCompat(resources, n3));
				}
				if (textView2 != null) {
					textView2.setTextColor(getColorCompat(resources, n3));
				}
				if (textView3 != null) {
					textView3.setTextColor(getColorCompat(resources, n3));
				}
			}
		}

		public final void bindTransferSize(final Resources resources, final long n, final long n2, final TextView textView, final TextView textView2, final TextView textView3) {
			final long n3 = 1073741824L;
			if (resources != null) {
				if (textView2 != null) {
					textView2.setText((CharSequence)resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_total_transferred_size, Long.valueOf(n)));
				}
				if (n2 / n3 >= 1L) {
					if (textView != null) {
						final double n5 = n2;
						final double n6 = (double) n3;
						Double.isNaN(n5);
						Double.isNaN(n6);
						textView.setText((CharSequence)resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_gigabyte_size, Double.valueOf(n5 / n6)));
					}
				} else {
					final long n7 = 1048576L;
					if (n2 / n7 >= 1L) {
						if (textView != null) {
							final double n8 = n2;
							final double n9 = (double) n7;
							Double.isNaN(n8);
							Double.isNaN(n9);
							textView.setText((CharSequence)resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_megabyte_size, Double.valueOf(n8 / n9)));
						}
					} else {
						final long n10 = 1024L;
						if (textView != null) {
							final double n11 = n2;
							final double n12 = (double) n10;
							Double.isNaN(n11);
							Double.isNaN(n12);
							textView.setText((CharSequence)resources.getString(jp.norvemex.mb.datamigration.R.string.backup_restore_kilobyte_size, Double.valueOf(n11 / n12)));
						}
					}
				}
			}
			if (textView2 != null) {
				textView2.setVisibility(0);
			}
			if (Intrinsics.areEqual("sp", "sp")) {
				if (textView != null) {
					textView.setVisibility(0);
				}
			}
			if (textView3 != null) {
				textView3.setVisibility(8);
			}
		}

		private ViewUtilsCompanion() {
		}
	}
}
