package vn.lanbevan.paymentsdk;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import vn.lanbevan.mobo.util.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class TmpHProbe {
	@Test
	public void probe() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceHelper.setContext(a);
		System.out.println("A");
		a.getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_ok"), null);
		System.out.println("B");
		new ClearableEditText(a);
		System.out.println("C");
		a.getLayoutInflater().inflate(ResourceHelper.getLayoutId("payment_item"), null);
		System.out.println("D");
		a.getLayoutInflater().inflate(ResourceHelper.getLayoutId("payment_dialog"), null);
		System.out.println("E");
		new android.widget.EditText(a);
		System.out.println("F");
	}
}
