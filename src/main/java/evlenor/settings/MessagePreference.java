/*
 * A dialog preference with no value to pick: confirming the dialog stores true under its key, and
 * cancelling leaves the stored value unchanged.
 */
package evlenor.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MessagePreference extends DialogPreference
{
      public MessagePreference(Context context, AttributeSet attrs)
      {
          super(context, attrs);
      }

      @Override
      protected void onDialogClosed(boolean pPositiveResult)
      {
          if (pPositiveResult) { persistBoolean(true); }
    }

}
