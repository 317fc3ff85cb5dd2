/*
 * A full-screen, translucent dialog that cannot be cancelled and hosts one LayerBase view at a
 * time. The constructor inflates the layout and keeps its outer RelativeLayout and inner
 * FrameLayout. goToLayer swaps layers in the FrameLayout, and resizeWithRatio places and sizes the
 * RelativeLayout. clearFocus walks any view tree and hides the soft keyboard from each EditText it
 * finds.
 */
package vn.lanbevan.sdk.event.uis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import vn.lanbevan.mobo.util.ResourceHelper;

@SuppressLint("NewApi")
public class MeDialog extends Dialog {
	/**
	 * Outer container: resizeWithRatio rewrites its layout params, and getLayerContainer hands it
	 * out.
	 */
	private RelativeLayout sdk_layout;
	/**
	 * Holds the current layer; after any goToLayer call it has exactly one child.
	 */
	private FrameLayout content;
	public MeDialog(Context context) {
		 super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// ADJUST_RESIZE shrinks the window while the keyboard is up; clearFocus later replaces
		// this mode with ALWAYS_HIDDEN.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.setContentView(ResourceHelper.getLayoutId("sdk_mobo_stake_holder"));
		// Back presses cannot dismiss the dialog, so the code that owns it must close it.
		setCancelable(false);
		// These lookups only work after setContentView has run; before that, findViewById would
		// return null.
		sdk_layout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_dialog_layout"));
		content  = (FrameLayout) findViewById(ResourceHelper.getIdId("f_content"));
	}
	/**
	 * Depth-first recursion: a ViewGroup recurses into each child, so every nested EditText loses
	 * focus. Any other view is ignored.
	 */
	public void clearFocus(View view){
		if(view instanceof EditText){
			Log.i("TAG","clear focus");
			EditText editText = (EditText) view;
			editText.clearFocus();
			InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    // Replaces the ADJUST_RESIZE mode set in the constructor, so the keyboard stays hidden
		    // afterwards.
		    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		}else if(view instanceof ViewGroup){
			ViewGroup viewGroup = (ViewGroup) view;
			for(int i=0;i<viewGroup.getChildCount();i++){
                clearFocus(viewGroup.getChildAt(i));
			}
		}
	}
	public RelativeLayout getLayerContainer(){
		return sdk_layout;
	}
	public void goToLayer(LayerBase lb){
		// Clearing first keeps one layer at a time. If lb is already the shown layer, this also
		// detaches it, so addView does not fail on a view that still has a parent.
		content.removeAllViews();
		content.addView(lb);
	}
	/**
	 * Places the dialog layout at the given position with the given size.
	 * 
	 * @param x
	 *            the left margin
	 * @param y
	 *            the top margin
	 * @param w
	 *            the width
	 * @param h
	 *            the height
	 */
	public void resizeWithRatio(float x, float y, float w, float h) {
		Window window = this.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				sdk_layout.getLayoutParams());
		// The float arguments are cut toward zero, e.g. w = 320.9 becomes a width of 320 px.
		params.width = (int) w;
		params.height = (int) h;
		params.topMargin = (int) y;
		params.leftMargin = (int) x;
		sdk_layout.setLayoutParams(params);
	}
}
