/*
 * An example that plays Unity's part, not a test: it asserts nothing, and surefire runs it only when asked.
 * A plain Activity stands for Unity's player activity, a game thread calls the plug-in as Unity's C# does,
 * and, as Robolectric's WebView loads no page and runs no script, the main thread plays the page and the user.
 * mvn -q test -Dtest=UnityHostExample -Durl=file:///tmp/page.html -Dmessage=hello
 */
package ires.unity.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	static void print(String line)
	{
		System.out.println("[unity] " + line);
	}

	@Test
	public void run() throws Exception
	{
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final String url = System.getProperty("url", "about:blank");
		final String message = System.getProperty("message");
		final UnityWebview obj = UnityWebview.createObject();
		Thread game = new Thread(new Runnable()
		{
			public void run()
			{
				print("createObject");
				obj.setInstance(obj, activity);
				print("setInstance(obj, activity)");
				obj.openURL(url, 0, 0, 720, 480, true, activity);
				print("openURL(" + url + ", 0, 0, 720, 480, true, activity)");
				boolean end = false;
				boolean error = false;
				for(int frame = 0; frame < 1000; frame++)
				{
					if(obj.isLoadEnd() != end || obj.isWebViewError() != error)
					{
						end = obj.isLoadEnd();
						error = obj.isWebViewError();
						print("isLoadEnd() = " + end + ", isWebViewError() = " + error);
					}
					String text = obj.getPollWebViewMessage();
					if(text != null)
					{
						print("getPollWebViewMessage() = " + text);
					}
					if("closeWebView".equals(text))
					{
						obj.cloceURL(activity);
						print("cloceURL(activity)");
						return;
					}
					try
					{
						Thread.sleep(16);
					}
					catch(InterruptedException e)
					{
						return;
					}
				}
				print("no message came; ending");
			}
		});
		game.start();
		WebView page = null;
		while(game.isAlive())
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(page == null && obj.m_webview != null)
			{
				page = obj.m_webview;
				print("WebView loads " + shadowOf(page).getLastLoadedUrl());
				shadowOf(page).getWebViewClient().onPageFinished(page, url);
				print("Close button at (" + obj.m_button.getLeft() + ", " + obj.m_button.getTop() + "), " + obj.m_button.getWidth() + "x" + obj.m_button.getHeight());
				if(message != null)
				{
					final UnityWebview.MyQueueManager bridge = (UnityWebview.MyQueueManager)shadowOf(page).getJavascriptInterface(UnityWebview.javaScriptInterface);
					Thread script = new Thread(new Runnable()
					{
						public void run()
						{
							bridge.pushMessage(message);
						}
					});
					print("page script: UnityInterface.pushMessage(" + message + ")");
					script.start();
					script.join();
				}
				print("user taps Close");
				obj.m_button.performClick();
			}
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if(page != null)
		{
			print("closed: WebView destroyed " + shadowOf(page).wasDestroyCalled() + ", Close button shown " + (obj.m_button.getParent() != null));
		}
	}
}
