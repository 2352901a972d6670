/*
 * Tests UnityWebview under Robolectric by driving it as the game would. Many tests go through
 * open(), which calls setInstance and then openURL. They then play the page's side by calling the
 * WebView client callbacks or the registered JavaScript bridge directly, because the shadow
 * WebView loads no page. Extra threads stand in for the game thread or the page script wherever a
 * hand-off between threads is under test, and the main looper is idled by hand to run work waiting
 * on it. Assertions read the plug-in's package-visible fields and the shadows of its views.
 */
package ires.unity.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityWebviewTest
{
	/**
	 * JUnit builds a new instance for each test, so every test starts with its own activity and
	 * plug-in and no views left over from another test.
	 */
	Activity m_activity = Robolectric.setupActivity(Activity.class);
	UnityWebview m_plugin = UnityWebview.createObject();

	ViewGroup content(Activity activity)
	{
		return (ViewGroup)activity.findViewById(android.R.id.content);
	}

	/**
	 * The page is placed at offsets 10 and 20 with size arguments 1440 and 960, and the button
	 * flag chooses whether a Close button is asked for. The openURL test checks its layout against
	 * these numbers.
	 */
	WebView open(boolean button)
	{
		m_plugin.setInstance(m_plugin, m_activity);
		m_plugin.openURL("http://page.test/", 10, 20, 1440, 960, button, m_activity);
		return m_plugin.m_webview;
	}

	// polls as the game does each frame, for up to five seconds
	String poll() throws InterruptedException
	{
		// 500 tries with 10 ms sleeps give a wait of about five seconds. The loop returns the
		// first non-null message, or null when none arrives, so a test fails instead of hanging.
		for(int frame = 0; frame < 500; frame++)
		{
			String text = m_plugin.getPollWebViewMessage();
			if(text != null)
			{
				return text;
			}
			Thread.sleep(10);
		}
		return null;
	}

	FrameLayout.LayoutParams params(View view)
	{
		return (FrameLayout.LayoutParams)view.getLayoutParams();
	}

	@Test
	public void setInstanceAddsLayersSpinnerAndCloseButton()
	{
		m_plugin.setInstance(m_plugin, m_activity);
		// Two layers go straight into the content view, the page layer first and the spinner layer
		// second. The spinner stays hidden until a page opens.
		assertEquals(2, content(m_activity).getChildCount());
		assertSame(m_plugin.m_frameLayout, content(m_activity).getChildAt(0));
		assertSame(m_plugin.m_progressLayout, content(m_activity).getChildAt(1));
		assertSame(m_plugin.m_progressbar, m_plugin.m_progressLayout.getChildAt(0));
		assertEquals(View.INVISIBLE, m_plugin.m_progressbar.getVisibility());
		// The Close button's background must come from the return_button drawable in this package,
		// and a resource id of 0 would mean that drawable is missing.
		int id = m_activity.getResources().getIdentifier("return_button", "drawable", "ires.unity.webview");
		assertNotEquals(0, id);
		assertEquals(id, shadowOf(m_plugin.m_button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void openURLLoadsPageWithBridgeSpinnerAndButton()
	{
		WebView page = open(true);
		assertEquals("http://page.test/", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertSame(m_plugin.m_queue, shadowOf(page).getJavascriptInterface("UnityInterface"));
		assertSame(m_plugin.m_frameLayout, page.getParent());
		// These expected margins follow from the 10 and 20 passed in open(). The spinner and
		// button values are fixed numbers the layout must produce for that same call.
		assertEquals(10, params(page).leftMargin);
		assertEquals(10, params(page).rightMargin);
		assertEquals(20, params(page).topMargin);
		assertEquals(680, params(m_plugin.m_progressLayout).leftMargin);
		assertEquals(450, params(m_plugin.m_progressLayout).bottomMargin);
		assertEquals(View.VISIBLE, m_plugin.m_progressbar.getVisibility());
		FrameLayout.LayoutParams button = params(m_plugin.m_button);
		assertSame(m_plugin.m_frameLayout, m_plugin.m_button.getParent());
		assertEquals(10 + 1240, button.leftMargin);
		assertEquals(20 + 24, button.topMargin);
		assertEquals(178, button.width);
		assertEquals(76, button.height);
	}

	@Test
	public void loadingEndsWhenThePageFinishes()
	{
		WebView page = open(false);
		assertFalse(m_plugin.isLoadEnd());
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://page.test/");
		assertTrue(m_plugin.isLoadEnd());
		assertFalse(m_plugin.isWebViewError());
		assertEquals(View.INVISIBLE, m_plugin.m_progressbar.getVisibility());
		// The test expects a new client to reset the load state, which lets one opened page be
		// reused for the next case.
		m_plugin.createClient();
		assertFalse(m_plugin.isLoadEnd());
	}

	@Test
	public void loadingErrorsEndTheLoadAndStartedClearsTheEnd()
	{
		WebView page = open(false);
		// The subclass reports a title of "404 Not Found", and the test expects onPageFinished to
		// treat that title as a failed load.
		WebView notFound = new WebView(m_activity)
		{
			@Override
			public String getTitle()
			{
				return "404 Not Found";
			}
		};
		m_plugin.m_client.onPageFinished(notFound, "http://page.test/");
		assertTrue(m_plugin.isLoadEnd() && m_plugin.isWebViewError());
		m_plugin.createClient();
		m_plugin.m_client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://page.test/");
		assertTrue(m_plugin.isLoadEnd() && m_plugin.isWebViewError());
		m_plugin.createClient();
		// A null URL in onPageFinished must also count as an error. A later onPageStarted clears
		// only the end flag.
		m_plugin.m_client.onPageFinished(page, null);
		assertTrue(m_plugin.isLoadEnd() && m_plugin.isWebViewError());
		m_plugin.m_client.onPageStarted(page, "http://page.test/", null);
		assertFalse(m_plugin.isLoadEnd());
	}

	@Test
	public void pageMessagesAndCloseReachTheGamesPoll() throws Exception
	{
		WebView page = open(true);
		UnityWebview.MyQueueManager bridge = (UnityWebview.MyQueueManager)shadowOf(page).getJavascriptInterface("UnityInterface");
		// pushMessage is called off the main thread, as page script would call it, and the game's
		// poll must still receive the text.
		Thread script = new Thread(() -> bridge.pushMessage("hello"));
		script.start();
		assertEquals("hello", poll());
		script.join();
		// One-element arrays let the lambda hand its results back, because lambdas can only
		// capture effectively final locals.
		boolean[] polling = new boolean[1];
		String[] polled = new String[1];
		Thread game = new Thread(() ->
		{
			try
			{
				// The game thread waits a second before polling, so the tap on the main thread
				// happens first. If the tap returns before polling[0] is set, the tap did not
				// block waiting for the poll.
				Thread.sleep(1000);
				polling[0] = true;
				polled[0] = poll();
			}
			catch(InterruptedException e)
			{
			}
		});
		game.start();
		m_plugin.m_button.performClick();
		assertFalse("the tap waited for the game's poll", polling[0]);
		game.join();
		assertEquals("closeWebView", polled[0]);
	}

	@Test
	public void openURL2AndLoadURLLoadInTheOpenPage() throws Exception
	{
		WebView page = open(false);
		m_plugin.m_client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://page.test/");
		m_plugin.openURL2("http://second.test/", m_activity);
		// Running the client callbacks of a successful load must clear the error left by the
		// earlier failed load.
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		assertEquals("http://second.test/", shadowOf(page).getLastLoadedUrl());
		assertFalse(m_plugin.isWebViewError());
		m_plugin.m_client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://second.test/");
		Thread game = new Thread(() -> m_plugin.loadURL("http://third.test/"));
		game.start();
		game.join();
		// loadURL called from another thread must not touch the WebView yet. The new URL shows up
		// only after the main looper is idled.
		assertEquals("the game's thread called the WebView", "http://second.test/", shadowOf(page).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		assertEquals("http://third.test/", shadowOf(page).getLastLoadedUrl());
		assertFalse(m_plugin.isWebViewError());
	}

	@Test
	public void cloceURLClearsAndDestroysThePage()
	{
		WebView page = open(true);
		m_plugin.cloceURL(m_activity);
		assertTrue(shadowOf(page).wasClearFormDataCalled());
		assertTrue(shadowOf(page).wasClearHistoryCalled());
		assertTrue(shadowOf(page).didClearCacheIncludeDiskFiles());
		assertTrue(shadowOf(page).wasDestroyCalled());
		assertNull(page.getParent());
		assertNull(m_plugin.m_button.getParent());
		assertEquals(View.INVISIBLE, m_plugin.m_progressbar.getVisibility());
	}

	@Test
	public void secondOpenURLDoesNothingAndOpenURLWorksAfterClose()
	{
		WebView page = open(true);
		// A second openURL while a page is open must leave the same WebView with its first URL.
		// The page layer must still hold two children, the page and the Close button.
		m_plugin.openURL("http://other.test/", 0, 0, 720, 480, true, m_activity);
		assertSame(page, m_plugin.m_webview);
		assertEquals("http://page.test/", shadowOf(page).getLastLoadedUrl());
		assertEquals(2, m_plugin.m_frameLayout.getChildCount());
		m_plugin.cloceURL(m_activity);
		m_plugin.openURL("http://other.test/", 0, 0, 720, 480, true, m_activity);
		assertNotSame(page, m_plugin.m_webview);
		assertEquals("http://other.test/", shadowOf(m_plugin.m_webview).getLastLoadedUrl());
	}

	@Test
	public void setInstanceAgainKeepsLayersOrMovesThePage()
	{
		WebView page = open(true);
		// Calling setInstance again on the same activity must not add its layers a second time.
		m_plugin.setInstance(m_plugin, m_activity);
		assertEquals(2, content(m_activity).getChildCount());
		m_plugin.setOffset(30, 40, m_activity);
		Activity other = Robolectric.setupActivity(Activity.class);
		// Moving to another activity carries the page layer, the page, the button and the margins
		// set by setOffset along with it.
		m_plugin.setInstance(m_plugin, other);
		assertSame(content(other), m_plugin.m_frameLayout.getParent());
		assertSame(m_plugin.m_frameLayout, page.getParent());
		assertSame(m_plugin.m_frameLayout, m_plugin.m_button.getParent());
		assertEquals(30, params(page).leftMargin);
		assertEquals(40, params(page).topMargin);
	}

	@Test
	public void withNoPageOpenCallsChangeNothing()
	{
		m_plugin.setInstance(m_plugin, m_activity);
		m_plugin.openURL2("http://page.test/", m_activity);
		m_plugin.cloceURL(m_activity);
		m_plugin.hideView(true, m_activity);
		m_plugin.setOffset(5, 5, m_activity);
		assertEquals(View.VISIBLE, m_plugin.m_frameLayout.getVisibility());
		assertEquals(0, m_plugin.m_frameLayout.getPaddingLeft());
		assertNull(m_plugin.getPollWebViewMessage());
	}

	@Test
	public void hideViewHidesAndShowsPageAndButton()
	{
		WebView page = open(true);
		m_plugin.hideView(true, m_activity);
		assertEquals(View.GONE, m_plugin.m_frameLayout.getVisibility());
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(View.GONE, m_plugin.m_progressbar.getVisibility());
		assertEquals(View.GONE, m_plugin.m_button.getVisibility());
		m_plugin.hideView(false, m_activity);
		assertEquals(View.VISIBLE, m_plugin.m_frameLayout.getVisibility());
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(m_plugin.m_frameLayout.hasFocus());
		assertEquals(View.VISIBLE, m_plugin.m_button.getVisibility());
	}

	@Test
	public void hideViewShowsNoButtonThatWasNotAskedFor()
	{
		// The button was not asked for here, so showing the page again must leave it GONE.
		open(false);
		m_plugin.hideView(true, m_activity);
		m_plugin.hideView(false, m_activity);
		assertEquals(View.GONE, m_plugin.m_button.getVisibility());
	}

	@Test
	public void clearWebViewCacheClearsDiskFilesToo()
	{
		WebView page = open(false);
		m_plugin.clearWebViewCache(m_activity);
		assertTrue(shadowOf(page).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void setOffsetPadsThePageLayerUnlessAlreadyAtTheOffset()
	{
		open(false);
		// An offset equal to the one used in open() adds no padding. After moving to 30 and 40,
		// asking for 10 and 20 again pads by 10 and 20 instead of returning to zero.
		m_plugin.setOffset(10, 20, m_activity);
		assertEquals(0, m_plugin.m_frameLayout.getPaddingTop());
		m_plugin.setOffset(30, 40, m_activity);
		FrameLayout layer = m_plugin.m_frameLayout;
		assertArrayEquals(new int[] {30, 40, -30, -40}, new int[] {layer.getPaddingLeft(), layer.getPaddingTop(), layer.getPaddingRight(), layer.getPaddingBottom()});
		m_plugin.setOffset(10, 20, m_activity);
		assertEquals(10, layer.getPaddingLeft());
		assertEquals(20, layer.getPaddingTop());
	}

	@Test
	public void keyUpdatesSendKeyEventsToThePage()
	{
		m_plugin.setInstance(m_plugin, m_activity);
		List<KeyEvent> sent = new ArrayList<KeyEvent>();
		// The WebView is replaced with a subclass that records every dispatched event, so
		// keyUpdate can be checked without opening a page.
		m_plugin.m_webview = new WebView(m_activity)
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent event)
			{
				sent.add(event);
				return true;
			}
		};
		m_plugin.keyUpdate(KeyEvent.KEYCODE_A, true, m_activity);
		m_plugin.keyUpdate(KeyEvent.KEYCODE_B, false, m_activity);
		m_plugin.keyUpdateString("hi", false, m_activity);
		assertEquals(3, sent.size());
		assertEquals(KeyEvent.ACTION_DOWN, sent.get(0).getAction());
		assertEquals(KeyEvent.KEYCODE_A, sent.get(0).getKeyCode());
		// Passing true marks the down event with Shift, and keyUpdateString delivers the whole
		// string as the characters of a single event.
		assertTrue(sent.get(0).isShiftPressed());
		assertEquals(KeyEvent.ACTION_DOWN, sent.get(1).getAction());
		assertEquals(KeyEvent.KEYCODE_B, sent.get(1).getKeyCode());
		assertFalse(sent.get(1).isShiftPressed());
		assertEquals("hi", sent.get(2).getCharacters());
	}
}
