/*
 * Supplies the fixed text logged as an error when reading a request body fails. The string is
 * returned only when invoke is called.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FileLoadFailedLogMessage extends Lambda<String> implements Function0<String> {
   public static final FileLoadFailedLogMessage INSTANCE = new FileLoadFailedLogMessage();

   FileLoadFailedLogMessage() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "failed to load file";
   }
}
