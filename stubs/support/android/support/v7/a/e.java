// Stand-in for the support library's alert dialog under its shrunk name. Its builder keeps only
// the calls the app makes and builds a platform AlertDialog with the given theme.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class e
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context, int theme)
        {
            builder = new AlertDialog.Builder(context, theme);
        }

        /** Sets the message. */
        public a a(int messageId)
        {
            builder.setMessage(messageId);
            return this;
        }

        /** Sets the message text. */
        public a a(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        /** Sets the positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Sets the negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** Makes the dialog. */
        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
