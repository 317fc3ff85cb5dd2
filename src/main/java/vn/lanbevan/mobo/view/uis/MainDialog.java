package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.view.ViewGroup;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.event.uis.MeDialog;

/**
 * The SDK's window (AppGuiManager): the event module's MeDialog, holding the layers of
 * vn.lanbevan.mobo.view.
 */
public class MainDialog extends MeDialog {

	public MainDialog(Context context) {
		super(context);
	}

	/** Puts the layer in the content frame in place of the one before. */
	public void setLayer(LayerBase layer) {
		ViewGroup content = (ViewGroup) findViewById(ResourceHelper.getIdId("f_content"));
		content.removeAllViews();
		content.addView(layer);
	}

	/** Redraws the layer container after a layer changed its look. */
	public void refreshLayer() {
		getLayerContainer().invalidate();
	}
}
