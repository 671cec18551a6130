/*
 * Opens a URL with an Android VIEW intent from a Runnable, so the work can be posted to another
 * thread; success or failure is only printed to standard output.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

class UrlOpener implements Runnable
{
	final WebHost owner;
	final String url;
	final Activity activity;

	UrlOpener(final WebHost owner, final String url, final Activity activity)
	{
		this.owner = owner;
		this.url = url;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.url));
			// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.activity.startActivity(intent);
			System.out.println("[web] mo " + this.url);
		} catch (Throwable e) {
			System.out.println("[web] khong mo duoc " + this.url + ": " + e);
		}
	}
}
