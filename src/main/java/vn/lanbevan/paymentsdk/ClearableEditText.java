/*
 * Extends EditText with a clear icon in the right compound-drawable slot that is shown while the
 * field holds text; touching that icon's area empties the field and notifies a Listener. The class
 * registers itself on the superclass as text watcher, touch listener and focus listener, and
 * overrides the public setters so a caller's watcher and touch listener are stored and called from
 * its own handlers.
 */
package vn.lanbevan.paymentsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import vn.lanbevan.mobo.util.ResourceHelper;

public class ClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {
  private Drawable clearIcon;
  private TextWatcher textWatcher;
  private OnFocusChangeListener focusChangeListener;
  private OnTouchListener touchListener;

  private Listener listener;

  public ClearableEditText(Context context) {
    super(context);
    init();
  }

  public ClearableEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // Compound drawables come back as left, top, right, bottom, so index 2 picks up a right
    // drawable set in the layout; without one a bundled icon is loaded.
    clearIcon = getCompoundDrawables()[2];
    if (clearIcon == null) {
      clearIcon = getResources().getDrawable(ResourceHelper.getDrawableId("sdk_mobo_ico_input_delete"));
    }
    clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
    setClearIconVisible(false);
    // Registration goes through super because the overrides below just store the caller's object,
    // so going through them would leave the internal handlers unregistered.
    super.addTextChangedListener(mTextEditorWatcher);
    super.setOnTouchListener(this);
    super.setOnFocusChangeListener(this);
  }

  private final TextWatcher mTextEditorWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable arg0) {
      if (textWatcher != null) {
        textWatcher.afterTextChanged(arg0);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if (textWatcher != null) {
        textWatcher.beforeTextChanged(s, start, count, after);
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Visibility follows the current length: typing the first character shows the icon, deleting
      // the last one hides it.
      if (s.length() > 0) {
        setClearIconVisible(true);
      } else {
        setClearIconVisible(false);
      }
      if (textWatcher != null) {
        textWatcher.onTextChanged(s, start, before, count);
      }
    }
  };

  @Override
  public void addTextChangedListener(TextWatcher watcher) {
    // Holds a single watcher: a second call replaces the first, and null stops forwarding.
    this.textWatcher = watcher;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean consumeMore = false;
    // The right slot holds the icon while the field has text and is empty otherwise, so touches on
    // an empty field go to the caller's touch listener.
    if (getCompoundDrawables()[2] != null) {
      // With width 600, right padding 20 and a 48-pixel icon, any x above 532 counts as a touch on
      // the icon.
      boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
      if (tappedX) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          // Clearing waits for ACTION_UP; the empty text fires onTextChanged, which hides the icon
          // before the listener runs.
          setText("");
          if (listener != null) {
            listener.didClearText();
          }
        }
        // Returning true keeps View from calling onTouchEvent itself, so it is called here to keep
        // normal EditText handling of the touch.
        super.onTouchEvent(event);
        consumeMore = true;
      } else if (touchListener != null) {
        consumeMore = touchListener.onTouch(v, event);
      }
    } else if (touchListener != null) {
      consumeMore = touchListener.onTouch(v, event);
    }
    return consumeMore;
  }

  protected void setClearIconVisible(boolean visible) {
    Drawable x = visible ? clearIcon : null;
    setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
        getCompoundDrawables()[3]);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
    this.focusChangeListener = focusChangeListener;
  }

  @Override
  public void setOnTouchListener(OnTouchListener touchListener) {
    this.touchListener = touchListener;
  }

  public interface Listener {
    void didClearText();
  }
}
