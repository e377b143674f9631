/*
 * Stand-in for the dialog class that the screens name android.support.v7.app.c (a shrunk name that
 * the real support library does not have). Its builder c.a hands every call on to the framework's
 * android.app.AlertDialog.Builder; the setters are named as the screens call them.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

  private c() {}

  /** The dialog builder. */
  public static final class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
      builder = new AlertDialog.Builder(context);
    }

    /** The dialog may be cancelled with the back key. */
    public a a() {
      builder.setCancelable(true);
      return this;
    }

    /** The dialog's content view. */
    public a a(View view) {
      builder.setView(view);
      return this;
    }

    /** The positive (OK) button. */
    public a a(DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    /** Called when the dialog is cancelled. */
    public a a(DialogInterface.OnCancelListener listener) {
      builder.setOnCancelListener(listener);
      return this;
    }

    /** The dialog's message. */
    public a b(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    /** The negative (Cancel) button. */
    public a b(DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    /** Creates the dialog without showing it. */
    public AlertDialog b() {
      return builder.create();
    }
  }
}
