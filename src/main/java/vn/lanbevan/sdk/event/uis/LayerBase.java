/*
 * Forms the base view for every screen shown inside GuiManager's MeDialog. Building one sets the
 * shared showLayerFlag, gives the dialog's container its background and sizes it to a centered
 * square. The showKeyBoard methods hide the soft keyboard and then, on touch, shift the container
 * up through moveViewUp on GuiManager's current layer. The back and close buttons route through
 * onClick, and close hides the SDK through MTSDK and clears the flag.
 */
package vn.lanbevan.sdk.event.uis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;

/**
 * LayerBase la lop khoi tao container cho cac layer can hien thi tren mMedialog
 * luu y la view cho moi layer muon hien thi tren mMedialog phai khoi tao lop
 * LayerBase
 */
@SuppressLint("NewApi")
public class LayerBase extends RelativeLayout implements View.OnClickListener {

	protected View parentView;
	/**
	 * Static, so all layers share it: it becomes true when any layer is built and false when a
	 * close button is pressed.
	 */
	public static boolean showLayerFlag = false;

	public Button backButon;
	public Button closeButton;

	/**
	 * This constructor calls initView, so a subclass override of initView runs before that
	 * subclass's own field initializers.
	 */
	public LayerBase(Context context) {
		super(context);
		initView();
		initStandarLayoutParams(context);
	}

	protected void initView() {
		showLayerFlag = true;
	}

	/**
	 * prevAdjust holds the current upward shift and baseY the top margin saved before shifting; -1
	 * means no shift is active or no margin is saved.
	 */
	private int prevAdjust = -1;
	private int baseY = -1;

	/**
	 * Sets the container's top margin to -adjustY, or restores the saved margin when adjustY is
	 * -1. With a resting margin of 50: moveViewUp(200) saves 50 and writes -200; moveViewUp(300)
	 * writes -300; moveViewUp(-1) writes 50 and clears both fields.
	 */
	public void moveViewUp(int adjustY) {
		boolean changed = false;

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) GuiManager
				.getInstance().getMedialog().getLayerContainer()
				.getLayoutParams();

		if (adjustY != -1 && prevAdjust != -1) {
			changed = true;
			layoutParams.topMargin = baseY;
		}

		// Save base Y position
		if (baseY == -1) {
			baseY = layoutParams.topMargin;
		}

		// A release counts as a change only while a shift is active; a -1 call at rest just
		// records baseY.
		if (adjustY == -1) {
			changed = prevAdjust != -1;
		} else {
			changed = changed || prevAdjust == -1;
		}

		if (changed) {
			prevAdjust = adjustY;

			if (adjustY != -1) {
				layoutParams.topMargin = -prevAdjust;
			} else {
				layoutParams.topMargin = baseY;
				baseY = -1;
			}

		}

	}

	/**
	 * Keeps the field's input type and sets TYPE_NULL, so the soft keyboard stays down until the
	 * field is touched. On touch, the cursor moves to the end and the saved type is restored with
	 * suggestions off. The field then takes focus and GuiManager's current layer, which must be
	 * set, shifts by adjustY. Returning true consumes the touch.
	 */
	private void registerEditText(final EditText editText, final int adjustY) {
		final int inType = editText.getInputType();
		editText.setInputType(InputType.TYPE_NULL);

		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editText.setSelection(editText.getText().toString().length());
				if (v != null && (String) v.getTag() == null) {
					;
				}
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| inType);
				editText.requestFocus();
				GuiManager.getInstance().getCurrentLayer().moveViewUp(adjustY);
				return true;
			}
		});
	}

	/**
	 * Wraps every match of each non-empty term in a colored bold font tag and renders the result
	 * as HTML; replaceAll treats each term as a regular expression. Example: "Win 100 coins" with
	 * color "#ff0000" and term "100" gives Win <font color='#ff0000'><b>100</b></font> coins.
	 */
	public void boldWithColor(TextView textView, String color, String... more) {
		String value = textView.getText().toString();
		for (String a : more) {
			if (a != null && !"".equals(a))
				value = value.replaceAll(a, "<font color='" + color
						+ "'><b>" + a.toString() + "</b></font>");
		}
		textView.setText(Html.fromHtml(value), TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Bolds only the first occurrence of each term, found with indexOf; a term that is absent is
	 * skipped. Example: in "Pay 50 now" the term "50" bolds characters 4 to 6.
	 */
	public static void bold(TextView textView, String... more) {
		String value = textView.getText().toString();
		SpannableString content = new SpannableString(value);
		for (String a : more) {
			int start = value.indexOf(a);
			int length = a.length();
			if (start != -1)
				content.setSpan(new StyleSpan(Typeface.BOLD), start, start
							+ length, 0);
		}
		textView.setText(content);
	}

	/**
	 * Like registerEditText but leaves the input type alone; only the keyboard hiding, cursor,
	 * focus and shift steps apply.
	 */
	private void registerEditTextWithOut(final EditText editText,
			final int adjustY) {
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editText.setSelection(editText.getText().toString().length());
				if (v != null && (String) v.getTag() == null) {
					;
				}
				editText.requestFocus();
				GuiManager.getInstance().getCurrentLayer().moveViewUp(adjustY);
				return true;
			}
		});
	}

	public void showKeyBoard(int inputType, EditText eText, int adjustY) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(eText, adjustY);
	}

	/**
	 * Passes 0, so a touch sets the container's top margin to 0.
	 */
	public void showKeyBoard(int inputType, EditText eText) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(eText, 0);
	}

	public void showKeyBoardWithOutType(int inputType, EditText eText, int Y) {
		Log.i("TAG", "showKeyBoard");
		registerEditTextWithOut(eText, Y);
	}

	/**
	 * Clears the shared flag, then hides through MTSDK, which reports -1 to its listener when one
	 * is stored.
	 */
	public void closeButtonPressed() {
		showLayerFlag = false;
		MTSDK.getInstance().hide(MTSDK.getInstance().getActivity());
	}

	public void backButtonPressed() {

	}

	/**
	 * Compares the clicked view by identity with the public button fields, so clicks reach these
	 * handlers only when a subclass assigns the fields and registers this layer as their click
	 * listener.
	 */
	@Override
	public void onClick(View v) {
		if (v == backButon)
			backButtonPressed();
		if (v == closeButton)
			closeButtonPressed();
	}

	/**
	 * khoi tao cac thong so cho layer co the thay doi khi Khoi tao lop
	 * LayerBase
	 * 
	 * @param mContext
	 *            Activity
	 */
	public void initStandarLayoutParams(Context mContext) {
		// The background goes on GuiManager's shared container, not on this view, so each new
		// layer applies it again.
		GuiManager
				.getInstance()
				.getMedialog()
				.getLayerContainer()
				.setBackgroundDrawable(
						MTSDK.getInstance()
								.getActivity()
								.getResources()
								.getDrawable(
										ResourceHelper
												.getDrawableId("sdk_mobo_bogoc_dialog")));

		DisplayMetrics dm = new DisplayMetrics();
		MTSDK.getInstance().getActivity().getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		// Makes a centered square 90% of the shorter screen side. On a 1080x1920 screen: size 972,
		// left 540-486=54, top 960-486=474.
		int size = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.9);
		int leftMargin = dm.widthPixels / 2 - size / 2;
		int topMargin = dm.heightPixels / 2 - size / 2;
		GuiManager.getInstance().resizeLayer(leftMargin, topMargin, size, size);
	}

	/**
	 * Acts only when the response or its message is null, and then shows the network-failure OK
	 * dialog; any other response does nothing here.
	 */
	public void handleMessage(ServerResponse msg) {
		if (msg == null || msg.getMessage() == null) {
			msg = new ServerResponse();
			msg.setTag(-100);
			GuiManager
					.getInstance()
					.showOKDialog(
							getResources()
									.getString(
											ResourceHelper
													.getStringId("error_dialog_network_fail")),
							getResources().getString(
									ResourceHelper
											.getStringId("error_dialog_title")),
							getResources()
									.getString(
											ResourceHelper
													.getStringId("error_dialog_button")));
		}
	};
}
