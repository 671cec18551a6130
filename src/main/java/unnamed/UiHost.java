/*
 * Contract for the UI helper that forms use to inflate layouts, apply the default typeface, and
 * post work through a Handler.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public interface UiHost
{
    public Handler getHandler();
	public void setDefualTypeface(TextView textView);
	public View inflate(final int layout);
	
	void invoke(Runnable run);
	void invokeAndWait(Runnable r);
	int getScreenHeight();
	int getScreenWidth();
	void sendBackKeyDown();
	int getResourceId(String name);
}
