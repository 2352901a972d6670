/*
 * Embeds an Android WebView over a Unity activity and lets the game control it through polling
 * calls made from outside the UI thread. setInstance builds the overlay layouts, progress spinner
 * and return button for the current activity, and openURL creates the web view inside them, so
 * setInstance must run first. Each UI change is posted to the activity's UI thread. Load state
 * flows back through flags that MyWebViewClient sets and isLoadEnd/isWebViewError read. Page
 * scripts and the return button hand strings to the game through a SynchronousQueue that
 * getPollWebViewMessage drains one message at a time.
 */
package ires.unity.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.concurrent.SynchronousQueue;

public class UnityWebview
{
	/**
	 * Page JavaScript reaches m_queue under this global name, for example
	 * UnityInterface.pushMessage('x').
	 */
	public static String javaScriptInterface = "UnityInterface";
	/**
	 * Shared by page scripts, the return button and getPollWebViewMessage, and it is the only path
	 * for messages back to the game.
	 */
	MyQueueManager m_queue = new MyQueueManager();
	ProgressBar m_progressbar = null;
	MyWebViewClient m_client = new MyWebViewClient();
	WebView m_webview = null;
	
	/**
	 * Set by openURL and setOffset, and reused by setInstance to lay out the re-attached web view
	 * and spinner on a new activity.
	 */
	int width;
	int height;
	int posx;
	int posy = 0;
	
	/**
	 * Both start at -1 so that the first setInstance call with a real activity counts as a change
	 * and builds the layouts.
	 */
	int currentActivityHashCode = -1;
	int currentActivityTaskID = -1;
	
	public FrameLayout m_frameLayout = null;
	public FrameLayout m_progressLayout = null;
	Button m_button = null;
	/**
	 * True while m_button is attached to m_frameLayout. cloceURL, hideView and setInstance check
	 * it before touching the button.
	 */
	boolean button_flag = false;
	
	public class MyQueueManager
	{
		/**
		 * A SynchronousQueue has no capacity, so each put waits until a poll takes that exact
		 * message.
		 */
		public SynchronousQueue<String> m_messageQueue = new SynchronousQueue<String>();
		MyQueueManager()
		{
		}
		
		/**
		 * put blocks the calling thread until the game polls. If the wait throws, for example on
		 * interrupt, the message is silently dropped.
		 */
		@JavascriptInterface
	    public void pushMessage(String message)
	    {
			try
			{
				m_messageQueue.put(message);
			}
			catch(Exception e)
			{}
	    }
	}
	
	public final class MyWebViewClient extends WebViewClient
	{
	    /**
	     * Written from WebView callbacks and read by isLoadEnd and isWebViewError. m_isError stays
	     * set until openURL, openURL2 or loadURL clears it.
	     */
	    public boolean m_isEnd = false;
		public boolean m_isError = false;
		
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
	        super.onPageStarted(view, url, favicon);
	        if(m_progressbar != null)
	        {
	        	// The spinner copies the web view's visibility, so a hidden view does not show a
	        	// spinner.
	        	m_progressbar.setVisibility(view.getVisibility());
	        }
	        m_isEnd = false;
	    }

		@Override
	    public void onPageFinished(WebView view, String url)
		{
	        super.onPageFinished(view, url);
	        
	        if(m_progressbar != null)
	        {
	        	m_progressbar.setVisibility(View.INVISIBLE);
	        }
	        
	        // A finish with no url or view counts as a completed but failed load.
	        if(url == null || view == null)
	        {
	        	m_isEnd = true;
	        	m_isError = true;
	        }
	        else
	        {
	        	if (view.getTitle() != null) {
		        	// A page titled exactly "404 Not Found" is flagged as an error even though it
		        	// loaded.
		        	if(view.getTitle().equals("404 Not Found"))
		        	{
		        		m_isError = true;
		        	}
	        	}
	        	m_isEnd = true;
	        }
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			if (errorCode == ERROR_FILE_NOT_FOUND) {
				m_isError = true;
			}
            // Every error code ends the load as failed, not only file-not-found.
            super.onReceivedError(view, errorCode, description, failingUrl);
            m_isEnd = true;
            m_isError = true;
        }
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Delegating to the base class keeps the default handling of certificate errors.
			super.onReceivedSslError(view, handler, error);
        }
	}
	
	/**
	 * Rebuilds the overlay only when the activity's hash code or task id differs from the stored
	 * ones, so repeated calls with the same activity do nothing.
	 */
	public void setInstance(Object instance, final Activity activity)
    {
    	
    	final UnityWebview tempInstance = (UnityWebview)instance;
    	if(tempInstance.currentActivityHashCode != activity.hashCode() || tempInstance.currentActivityTaskID != activity.getTaskId())
    	{
    		tempInstance.currentActivityHashCode = activity.hashCode();
    		tempInstance.currentActivityTaskID = activity.getTaskId();

    		activity.runOnUiThread(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			// Views are detached from the old activity's layouts before those layouts are
        			// dropped, so they can be added to the new ones.
        			if(m_frameLayout != null && m_webview != null)
            		{
            			m_frameLayout.removeView(m_webview);
            			m_frameLayout.removeView(m_button);
            		}
        			
        			if(m_progressLayout != null && m_progressbar != null)
            		{
        				m_progressLayout.removeView(m_progressbar);
            		}
        			
        			// Nulling these forces the creation branches below to build fresh views bound
        			// to the new activity.
        			m_frameLayout = null;
        			m_progressLayout = null;
        			m_progressbar = null;
            		
            		if(m_frameLayout == null)
            		{
            			m_frameLayout = new FrameLayout(activity);
            			// addContentView stacks the layout above the existing content. The
            			// progress layout is added after it, so the spinner draws on top.
            			activity.addContentView(m_frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            			m_frameLayout.setFocusable(true);
            			m_frameLayout.setFocusableInTouchMode(true);
            			m_frameLayout.requestFocus();
            		}
					if(m_progressLayout == null)
            		{
            			m_progressLayout = new FrameLayout(activity);
            			activity.addContentView(m_progressLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            			m_progressLayout.setVisibility(View.VISIBLE);
            		}
					
            		if(m_progressbar == null)
            		{
            			m_progressbar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
		                m_progressbar.setVisibility(View.INVISIBLE);
		                m_progressLayout.addView(m_progressbar);
            		}
            		
            		// The button is created once and kept across activities, together with its
            		// click listener.
            		if(m_button == null)
            		{
            			m_button = new Button(activity);
            			m_button.setBackgroundResource(activity.getResources().getIdentifier("return_button", "drawable", activity.getPackageName()));
            			m_button.setOnClickListener(new View.OnClickListener()
            			{
            				@Override
            				public void onClick(View v)
            				{
            					// The push runs on a new thread because put blocks until the game
            					// polls. Doing it on the UI thread would freeze the UI.
            					new Thread(new Runnable()
            					{
            						public void run()
            						{
            							m_queue.pushMessage("closeWebView");
            						}
            					}).start();
            					
            				}
            			});
            		}
        			
        			// A web view that already exists is moved into the new layout with the saved
        			// offsets and the saved button state.
        			if(m_webview != null)
                	{
        				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0);
        				params.setMargins(posx, posy, posx, posy);
        				m_frameLayout.addView(m_webview, params);
        				if(button_flag)
        				{
        					m_frameLayout.addView(m_button);
        				}
        				// Centres the spinner in the web view area. With posx 100 and width 400
        				// this gives 100 + 200 - 50 = 250 on each side.
        				int tempwidth = posx + width / 2 - 50;
        				int tempheight = posy + height / 2 - 50;
        				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0);
    	            	params.setMargins(tempwidth, tempheight, tempwidth, tempheight);
    	            	m_progressLayout.setLayoutParams(params);
    	    			m_webview.setFocusable(true);
    	    			m_webview.setFocusableInTouchMode(true);
                	}
        		}
        	});
    		
    		
    	}
    }
    
	public static UnityWebview createObject()
    {
    	return new UnityWebview();
    }
    
    /**
     * Only a later openURL installs the new client, so a web view already showing keeps reporting
     * to the old flags.
     */
    public void createClient()
    {
    	m_client = new MyWebViewClient();
    }
    
    /**
     * Returns null unless a pushing thread is waiting. Each call takes at most one message and
     * frees that thread.
     */
    public String getPollWebViewMessage()
    {
		return m_queue.m_messageQueue.poll();
	}
    
    @SuppressLint("SetJavaScriptEnabled") 
    public void openURL(final String url, final int offsetx, final int offsety, final int width, final int height, final boolean button, final Activity activity)
    {
    	// Only one web view exists at a time. Further calls are ignored until cloceURL clears
    	// m_webview.
    	if(m_webview != null)
    	{
    		return;
    	}
    	
    	this.width = width;
    	this.height = height;
    	posx = offsetx;
    	posy = offsety;
    	
    	// The flags are cleared before the UI work is posted, so a poll right after this call
    	// already sees an unfinished, error-free load.
    	m_client.m_isEnd = false;
    	m_client.m_isError = false;
    	
    	// Uses m_frameLayout, m_progressLayout, m_progressbar and m_button, all created by
    	// setInstance.
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
            	m_webview = new WebView(activity);
            	m_webview.getSettings().setLoadsImagesAutomatically(true);
            	m_webview.getSettings().setJavaScriptEnabled(true);
            	m_webview.getSettings().setPluginsEnabled(true);
            	m_webview.getSettings().setBuiltInZoomControls(false);
            	m_webview.getSettings().setSupportZoom(false);
            	m_webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            	m_webview.getSettings().setDomStorageEnabled(true);
            	m_webview.getSettings().setAppCacheEnabled(true);
            	m_webview.getSettings().setAllowFileAccess(true);
            	m_webview.setVisibility(View.VISIBLE);
            	m_webview.setVerticalScrollbarOverlay(true);
            	
            	
            	m_webview.setWebViewClient(m_client);
            	// Exposes pushMessage to the page's scripts.
            	m_webview.addJavascriptInterface(m_queue, javaScriptInterface);
            	
            	
            	m_webview.loadUrl(url);
            	m_webview.setBackgroundColor(Color.BLACK);
            	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0);
            	m_frameLayout.addView(m_webview, params);
            	params.setMargins(offsetx, offsety, offsetx, offsety);
            	
            	
    			m_webview.setFocusable(true);
    			m_webview.setFocusableInTouchMode(true);
    			m_webview.requestFocus();
    			m_webview.requestFocusFromTouch();
    			int tempwidth = offsetx + width / 2 - 50;
				int tempheight = offsety + height / 2 - 50;
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0);
            	params.setMargins(tempwidth, tempheight, tempwidth, tempheight);
            	m_progressLayout.setLayoutParams(params);
            	
            	m_progressbar.setVisibility(View.VISIBLE);
            	if(button)
            	{
            		button_flag = true;
            		// The button's size and position scale from a 720x480 reference. With width
            		// 1440 and height 960, w = 178, h = 76, px = 1240 and py = 24.
            		float w = 89.0f * (width / 720.0f);
            		float h = 38.0f * (height / 480.0f);
            		float px = 620.0f * (width / 720.0f);
            		float py = 12.0f * (height / 480.0f);
            		
            		Log.d("unity button", "w = " + w);
            		Log.d("unity button", "h = " + h);
            		Log.d("unity button", "px = " + px);
            		Log.d("unity button", "py = " + py);
            		Log.d("unity button", "width = " + width);
            		Log.d("unity button", "height = " + height);
            		
            		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)w, (int)h);
            		lp.leftMargin = offsetx + (int)px;
            		lp.topMargin = offsety + (int)py;
            		
            		m_frameLayout.addView(m_button, lp);
            		m_button.setVisibility(View.VISIBLE);
            	}
            	
    		}
    	});
    }
    
    /**
     * Destroys the web view and removes the button, keeping the layouts, spinner and button object
     * so that openURL can be called again.
     */
    public void cloceURL(Activity activity)
    {
    	if(m_webview == null)
    	{
    		return;
    	}
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
            	m_frameLayout.removeView(m_webview);
            	m_webview.clearFormData();
            	m_webview.clearHistory();
            	m_webview.clearCache(true);
            	// Clearing m_webview after destroy re-enables openURL and turns the other calls
            	// into no-ops.
            	m_webview.destroy();
            	m_webview = null;
            	
            	if(button_flag)
            	{
            		m_frameLayout.removeView(m_button);
            		button_flag = false;
            	}
            	
            	m_progressbar.setVisibility(View.INVISIBLE);
        		m_button.setVisibility(View.INVISIBLE);
    		}
    	});
    }
    
    /**
     * Loads a new URL into the existing web view. m_isEnd is not touched here; onPageStarted
     * clears it when the new load begins.
     */
    public void openURL2(final String url, final Activity activity)
    {
    	if(m_webview == null)
    	{
    		return;
    	}
    	m_client.m_isError = false;
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
        		m_webview.loadUrl(url);
    		}
    	});
    }
    
    /**
     * With no client it reports the load as ended, and isWebViewError reports no error.
     */
    public boolean isLoadEnd()
    {
    	if(m_client == null)
    		return true;
    	
    	return m_client.m_isEnd;
    }
    
    public boolean isWebViewError()
    {
    	if(m_client == null)
    		return false;
    	
    	return m_client.m_isError;
    }
    
    /**
     * A true flag hides the overlay and all its views; false shows the overlay and web view, and
     * shows the button only if it is attached.
     */
    public void hideView(final boolean flag, final Activity activity)
    {
    	if(m_webview == null)
    		return;
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			// Checked again because cloceURL may null the view between posting and running.
    			if(m_webview == null)
    				return;
    			
    			try
    			{
    				if(flag)
    				{
        				if(m_frameLayout != null)
                        {
                        	m_frameLayout.setVisibility(View.GONE);
                        }
    					m_webview.setVisibility(View.GONE);
                		m_progressbar.setVisibility(View.GONE);
                		m_button.setVisibility(View.GONE);
            		}
                	else
                	{
                		if(m_frameLayout != null)
                        {
                        	m_frameLayout.setVisibility(View.VISIBLE);
                        	m_frameLayout.requestFocus();
                        }
                		m_webview.setVisibility(View.VISIBLE);
                		m_webview.requestFocus();
            			if(button_flag)
            				m_button.setVisibility(View.VISIBLE);
            		}
    			}
    			catch(Exception e)
    			{
    				
    			}
    		}
    	});
    }
    
    public void clearWebViewCache(final Activity activity)
    {
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    				if(m_webview != null)
    				{
        				m_webview.clearCache(true);
        			}
    			}
    			catch(Exception e)
    			{
    				
    			}
    		}
    	});
    }
    
    public void setOffset(final int x, final int y, final Activity activity)
    {
    	if(m_webview == null)
    		return;
    	// Returns early when the position has not changed, so no UI work is posted.
    	if(posx == x && posy == y)
    		return;
    	posx = x;
    	posy = y;
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
            	m_frameLayout.setPadding(x, y, -x, -y);
    		}
    	});
    }
    
    /**
     * Posts through the web view itself rather than an activity and captures the current view, so
     * a later cloceURL does not change the target.
     */
    public void loadURL(final String url)
    {
    	if(m_webview != null)
    	{
    		m_client.m_isError = false;
    		final WebView view = m_webview;
    		view.post(new Runnable()
    		{
    			public void run()
    			{
    				view.loadUrl(url);
    			}
    		});
    	}
    }
    
    /**
     * Sends only a key-down event; no matching key-up is dispatched.
     */
    public void keyUpdate(final int code, final boolean shift, final Activity activity)
    {
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    				if(m_webview != null)
    				{
	    				if(shift)
	    				{
	    					long eventTime= SystemClock.uptimeMillis();
			    			// The meta state marks both shift and left shift as held, so the key
			    			// arrives shifted.
			    			m_webview.dispatchKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, code, 1, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
	    				}
	    				else
	    				{
	    					m_webview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	    				}
    				}
    			}
    			catch(Exception e)
    			{
    				
    			}
    		}
    	});
    }
    
    public void keyUpdateString(final String code, final boolean shift, final Activity activity)
    {
    	activity.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    				if(m_webview != null)
    				{
    					// This constructor builds an ACTION_MULTIPLE event that carries the whole
    					// string as its characters.
    					m_webview.dispatchKeyEvent(new KeyEvent(System.currentTimeMillis(), code, 0, 0));
    				}
	    		}
    			catch(Exception e)
    			{
    			}
    		}
    	});
    }
}
