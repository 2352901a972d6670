package ires.unity.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityWebviewTest
{
	Activity m_activity = Robolectric.setupActivity(Activity.class);
	UnityWebview m_plugin = UnityWebview.createObject();

	ViewGroup content(Activity activity)
	{
		return (ViewGroup)activity.findViewById(android.R.id.content);
	}

	@Test
	public void setInstanceAddsLayersSpinnerAndCloseButton()
	{
		m_plugin.setInstance(m_plugin, m_activity);
		assertEquals(2, content(m_activity).getChildCount());
		assertSame(m_plugin.m_frameLayout, content(m_activity).getChildAt(0));
		assertSame(m_plugin.m_progressLayout, content(m_activity).getChildAt(1));
		assertSame(m_plugin.m_progressbar, m_plugin.m_progressLayout.getChildAt(0));
		assertEquals(View.INVISIBLE, m_plugin.m_progressbar.getVisibility());
		int id = m_activity.getResources().getIdentifier("return_button", "drawable", "ires.unity.webview");
		assertNotEquals(0, id);
		assertEquals(id, shadowOf(m_plugin.m_button.getBackground()).getCreatedFromResId());
	}
}
