/*
 * Gives the log tag "vCard" through a static companion object, so callers write
 * VCardTag.companion.getTag().
 */
package contacts;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** 联系人导入的日志标签。 */
public final class VCardTag {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /** 日志标签 */
        public final String getTag() {
            return "vCard";
        }
    }
}
