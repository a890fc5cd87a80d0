/*
 * A single Function1 whose kind selects a small conversion: throwable cause or message, byte
 * to hex, percent and seconds labels, text filters, a sleep, an update check, or a pass-through.
 * Cases that only yield Unit or return the input unchanged serve as no-op callbacks, and checked
 * exceptions such as the sleep's interrupt leave through rethrow.
 */
package app.installer;

import android.content.Context;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

public final class ResultMapper implements Function1 {
   public final int kind;

   public ResultMapper(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object value) {
      try {
         switch (this.kind) {
            case 0:
               value = ((Throwable) value).getCause();
               break;
            case 1:
               String message = ((Throwable) value).getMessage();
               // A missing message becomes the empty string, so cases 1 and 2 never return null.
               if (message == null) {
                  message = "";
               }

               value = message;
               break;
            case 2:
               String exceptionMessage = ((Exception) value).getMessage();
               if (exceptionMessage == null) {
                  exceptionMessage = "";
               }

               value = exceptionMessage;
               break;
            case 3:
               // Formats one byte as two lowercase hex digits, taking a negative byte as unsigned:
               // (byte) 10 gives "0a" and (byte) -1 gives "ff". Cases 9, 10, 14, 15, 16 and 21 do
               // the same.
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 4:
               value = Unit.INSTANCE;
               break;
            case 5:
               value = StringsKt.lineSequence((String) value);
               break;
            case 6:
               value = StringsKt.trim((String) value).toString();
               // Removes both the bracketed form and the sentence form of the same
               // advanced-settings hint from the message.
               value = StringsKt.replace((String) value, "（详情见高级设置）", "", false);
               value = StringsKt.replace((String) value, "详情见高级设置。", "", false);
               break;
            case 7:
               boolean isMessageLine;
               // A line counts as a message line only when it is non-empty and neither StringsKt.startsWith
               // check against the stack-frame prefixes "at " and "... " succeeds.
               if (((String) value).length() > 0 && !StringsKt.startsWith((String) value, "at ", false) && !StringsKt.startsWith((String) value, "... ", false)) {
                  isMessageLine = true;
               } else {
                  isMessageLine = false;
               }

               value = isMessageLine;
               break;
            case 8:
               Context context = (Context) value;
               // Starts an update check and yields Unit; checkForUpdate does nothing while a check
               // or download is already running.
               UpdateManager.INSTANCE.checkForUpdate(context);
               value = Unit.INSTANCE;
               break;
            case 9:
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 10:
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 11:
               int number = (Integer) value;
               // Example: 75 becomes "75%"; case 12 turns 30 into "30 秒".
               value = number + "%";
               break;
            case 12:
               number = (Integer) value;
               value = number + " 秒";
               break;
            case 13:
               number = (Integer) value;
               value = number + "%";
               break;
            case 14:
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 15:
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 16:
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 17:
               break;
            case 18:
               value = StringsKt.trim((String) value).toString();
               break;
            case 19:
               boolean notEmpty;
               if (((String) value).length() > 0) {
                  notEmpty = true;
               } else {
                  notEmpty = false;
               }

               value = notEmpty;
               break;
            case 20:
               // Blocks the calling thread for the given milliseconds; an interrupt leaves as
               // InterruptedException through rethrow.
               Thread.sleep(((Long) value).longValue());
               value = Unit.INSTANCE;
               break;
            case 21:
               value = String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
               break;
            case 22:
               value = Unit.INSTANCE;
               break;
            case 23:
               value = ((Sequence) value).iterator();
               break;
            // Case 17 and any unknown kind return the input unchanged.
            default:
               return value;
         }

         return value;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
