package tmpf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ArrayAdapter;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.sdk.chat.utils.XListView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTest {
	static void shot(View v, String f) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
	}
	@Test
	public void shots() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceHelper.setContext(a);
		MessageDialog d = new MessageDialog(a, "Activate account", "Send the code to 8100 to finish.", "Later", "Send", null);
		d.show();
		ShadowLooper.idleMainLooper();
		shot(d.getWindow().getDecorView(), "/tmp/F-dialog.png");
		d.dismiss();
		XListView l = new XListView(a, null);
		l.setPullLoadEnable(true);
		l.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[]{"one","two"}));
		a.setContentView(l);
		ShadowLooper.idleMainLooper();
		shot(l, "/tmp/F-list.png");
	}
}
