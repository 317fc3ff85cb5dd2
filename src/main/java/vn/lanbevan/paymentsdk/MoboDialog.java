/*
 * Shows a dimmed, full-screen-themed dialog whose content is one of three layouts chosen by
 * DialogType, then restyles the title, message and two buttons it finds there with sizes scaled
 * from nSquareSize. The constructor sets and styles the content, so the setters can be called
 * right after construction. Button listeners are wrapped so a click dismisses the dialog before
 * the caller's listener runs.
 */
package vn.lanbevan.paymentsdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.me.utils.Log;

import vn.lanbevan.mobo.util.ResourceHelper;

public class MoboDialog extends Dialog {
  Typeface regular_font;
  private TextView title, message;
  private Button btnOk, btnCancel;
  private Activity activity;
  int nSquareSize;

  public enum DialogType {
    DIALOG_OK,
    DIALOG_YES_NO,
    DIALOG_WAITING,
  }

  public MoboDialog(Activity context, DialogType type, int nSquareSize) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
    // A dim of 0.6 together with FLAG_DIM_BEHIND darkens the activity behind the dialog.
    lp.dimAmount = 0.6f;
    this.getWindow().setAttributes(lp);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    activity = context;
    this.nSquareSize = nSquareSize;
    switch (type) {
      case DIALOG_OK:
        setContentView(ResourceHelper.getLayoutId("dialog_ok"));
        break;
      case DIALOG_YES_NO:
        setContentView(ResourceHelper.getLayoutId("dialog_yes_no"));
        break;
      case DIALOG_WAITING:
        setContentView(ResourceHelper.getLayoutId("dialog_waiting"));
        break;
      default:
        break;
    }
    // Runs after setContentView because the views it styles are looked up in the chosen layout.
    layoutDialog(nSquareSize);
  }

  /**
   * Dismisses before calling back; a null listener leaves a button that just closes the dialog.
   */
  private android.view.View.OnClickListener createClickListener(final View.OnClickListener listener) {
    View.OnClickListener newListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (listener != null) {
          listener.onClick(v);
        }
      }
    };
    return newListener;
  }

  /**
   * Scales a size from a 640-wide reference, multiplying first so integer division keeps
   * precision; with nSquareSize 1080, getPX(40) is 43200 / 640 = 67.
   */
  private int getPX(int px) {
    return nSquareSize * px / 640;
  }

  private void layoutDialog(int parentWidth) {
    Log.debug("parentSize=" + parentWidth);
    // A transparent window background leaves only the layout's own drawing visible.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Width is four fifths of the given size, so 1080 gives 1080 - 216 = 864 pixels; height wraps
    // the content.
    getWindow().setLayout(parentWidth - parentWidth / 5, WindowManager.LayoutParams.WRAP_CONTENT);
    regular_font = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeue-Regular.ttf");

    title = (TextView) findViewById(ResourceHelper.getIdId("title"));
    // The null checks let one method style every layout type, whichever of these views it
    // contains.
    if (title != null) {
      title.setTypeface(regular_font, android.graphics.Typeface.BOLD);
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(40));
      title.setTextColor(0xFF3B3939);
      title.setHeight(getPX(90));
    }
    message = (TextView) findViewById(ResourceHelper.getIdId("message"));
    if (message != null) {
      message.setTypeface(regular_font);
      message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
      message.setTextColor(0xFF494949);
    }
    btnOk = (Button) findViewById(ResourceHelper.getIdId("btn_yes"));
    if (btnOk != null) {
      btnOk.setTypeface(regular_font);
      btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(40));
      btnOk.setTextColor(0xFF2DAAE2);
      btnOk.setHeight(getPX(90));
    }
    btnCancel = (Button) findViewById(ResourceHelper.getIdId("btn_no"));
    if (btnCancel != null) {
      btnCancel.setTypeface(regular_font);
      btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(40));
      btnCancel.setTextColor(0xFF757575);
      btnCancel.setHeight(getPX(90));
    }
  }


  /**
   * Returns null when the chosen layout has no btn_yes view.
   */
  public Button getBtnOk() {
    return btnOk;
  }

  public void setCancelText(String msg) {
    if (btnCancel != null) {
      btnCancel.setText(msg);
    }
  }

  /**
   * A null message keeps the current text; the layout must contain a message view.
   */
  public void setMessage(String msg) {
    if (msg != null) {
      message.setText(msg);
    }
  }

  public void setOKListener(View.OnClickListener listener) {
    if (btnOk != null) {
      btnOk.setOnClickListener(createClickListener(listener));
    }
  }

  public void setOkText(String msg) {
    if (btnOk != null) {
      btnOk.setText(msg);
    }
  }

  /**
   * A String argument binds to this overload rather than Dialog's setTitle(CharSequence), so the
   * text goes to the layout's title view; null keeps the current text.
   */
  public void setTitle(String msg) {
    if (msg != null) {
      title.setText(msg);
    }
  }

  public void setYesNoListener(View.OnClickListener listenerOK, View.OnClickListener listenerNo) {
    if (btnOk != null) {
      btnOk.setOnClickListener(createClickListener(listenerOK));
    }
    if (btnCancel != null) {
      btnCancel.setOnClickListener(createClickListener(listenerNo));
    }
  }
}
