package alipay;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Alipay payment SDK, which these machines lack: called members only; nothing is ever paid.
 */
public class MobileSecurePayer {
	public boolean pay(String info, Context context, Activity activity) {
		Toast.makeText(context, "Alipay is not available", Toast.LENGTH_SHORT).show();
		return false;
	}
}
