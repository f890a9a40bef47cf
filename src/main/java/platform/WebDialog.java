package platform;

import android.app.Activity;

/**
 * The platform's web dialog: the same dialog as the SDK's.
 */
public class WebDialog extends com.zenravio.sdk.view.WebDialog {

	public WebDialog(Activity activity, String url) {
		super(activity, url);
	}
}
