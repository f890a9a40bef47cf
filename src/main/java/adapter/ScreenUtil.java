package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;

public final class ScreenUtil {
	public static void setFullScreenWindow(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The point arrives holding the surface size. It is kept unless the surface is empty, in which
	 * case the display's real size is taken.
	 */
	public static void getScreenSize(Context context, Point point) {
		if (point.x > 0 && point.y > 0)
			return;
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getRealSize(point);
	}
}
