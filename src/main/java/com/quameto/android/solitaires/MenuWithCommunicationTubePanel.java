/*
 * Shows queued messages from CommunicationTube, one at a time, inside the menu's upper panel.
 * inflateMenu must run first because it finds the panel views that every other method uses. On
 * activation the first message is fetched, and updatePanel picks a localisation and builds a view
 * for its format. The panel stays invisible until the content is ready: HTML waits for the page to
 * finish, while text is shown at once. Dismissing removes the current message by its key and shows
 * the next one, until the queue yields none and the panel is hidden.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.android.solitaires.CommunicationTube.localized;
import com.quameto.android.solitaires.CommunicationTube.message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map.Entry;

public class MenuWithCommunicationTubePanel extends QuametoMenu implements OnClickListener {

	/**
	 * The message currently shown, or null when the queue had nothing. Its key is what
	 * dismissMessage removes.
	 */
	private Entry<String,CommunicationTube.message> entry;
	private AppCompatButton dismissButton;
	private View notificationGroup;
	private ImageView notificationBackground;
	private FrameLayout notificationFrame;
	
	MenuWithCommunicationTubePanel(Context context, ViewGroup parent, MenuTouchEventFilter listener) {
		super(context, parent, listener);
	}

	private void showNextNotification() {
		entry = CommunicationTube.communicationTube.getFirstMessage();
		updatePanel();
	}

	private void updatePanel() {
		if (entry == null) {
			setViewWithInfo(null);
			return;
		}
	    // The three-letter ISO language code of the default locale is matched against each
	    // localization's language field.
	    String isoLanguage = Locale.getDefault().getISO3Language();
		message msg = entry.getValue();
		localized localizedMsg	= getMessageForLanguage(msg.localizations, isoLanguage);
		// If neither the device language nor "eng" is present, this is reported and the message is
		// dismissed, as one of unknown format is.
		if (NonFatalError.checkAndReportIf(localizedMsg == null)) {
			setViewWithInfo(null);
			dismissMessage();
			return;
		}

		switch (localizedMsg.format) {
			case html:
		    	// The group stays invisible while the page loads, and onPageFinished reveals it.
		    	notificationGroup.setVisibility(View.INVISIBLE);
		        WebView view = new WebView(context);
		        WebSettings settings = view.getSettings();
		        settings.setJavaScriptEnabled(true);
		        settings.setDefaultTextEncodingName("utf-8");
		        view.setBackgroundColor(Color.TRANSPARENT);
		        view.setWebViewClient(new WebViewClient() {
		    		@Override
		    		public void onPageFinished(WebView view, String url) {
		    			super.onPageFinished(view, url);
		    			showPanel();
		    			}
		    		@Override 
		    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    		    intent.setData(Uri.parse(url));
		    		    context.startActivity(intent);
		    		    return true;
		    		}
		        });
		        setViewWithInfo(view);
		        {
			        // The null base URL loads the HTML content directly as a string.
			        view.loadDataWithBaseURL(null, localizedMsg.content,"text/html","UTF-8",null);
		        }
				break;
			case text: {
		        TextView textView = new TextView(context);
		        textView.setText(localizedMsg.content);
		        setViewWithInfo(textView);
		        showPanel();
				}
				break;
			case spanned: {
		        // The content is converted from HTML by Utils.fromHtmlCompat and shown as styled
		        // spans.
		        SpannableString styledText = new SpannableString(Utils.fromHtmlCompat(localizedMsg.content));
		        TextView textView = new TextView(context);
		        textView.setText(styledText, TextView.BufferType.SPANNABLE);
		        setViewWithInfo(textView);
		        showPanel();
				}
				break;
	
			// A message in an unhandled format is removed and the next one is shown.
			default: {
				setViewWithInfo(null);
				dismissMessage();
				return;
				}
		}
		
		// A missing tint, or one that Color.parseColor rejects, leaves cf null, which clears any
		// filter left by the previous message. A parse failure is also reported.
		ColorFilter cf = null;
		if (msg.tint != null) {
			try {
			    cf = new PorterDuffColorFilter(Color.parseColor(msg.tint),PorterDuff.Mode.SRC_IN);
			} catch (Throwable e) {
				NonFatalError.collectReport(e);
			}
		}
	    notificationBackground.setColorFilter(cf);
	}

	private localized getMessageForLanguage(ArrayList<localized> lst, String isoLanguage) {
		// An exact language match wins immediately. Failing that, the last "eng" entry is
		// returned, or null when there is none.
		localized fallBackMessage = null;
		for (localized loc : lst) {
	    	if (isoLanguage.equals(loc.language)) return loc;
	    	if( "eng".equals(loc.language)) fallBackMessage = loc;
		}
		return fallBackMessage;
	}

    @Override
    public void inflateMenu(ViewStub panelViewStub, ViewStub menuViewStub) {
    	super.inflateMenu(panelViewStub, menuViewStub);
    	notificationGroup=upperPanel.findViewById(R.id.notificationGroup);
    	notificationBackground =  upperPanel.findViewById(R.id.notificationBackground);
    	notificationFrame =  upperPanel.findViewById(R.id.notificationFrame);
    	dismissButton = upperPanel.findViewById(R.id.dismissButton);
    	dismissButton.setOnClickListener(this);
    }

	@Override
	public void onActivated() {
		super.onActivated();
		showNextNotification();
	}
	
	@Override
	public void onCollapsed() {
		super.onCollapsed();
    	notificationGroup.setVisibility(View.GONE);
	}
	
	@Override
	void setLeftHandled(boolean isLeftHand) {
		super.setLeftHandled(isLeftHand);
  	  	// Before the menu is inflated there are no views to mirror. Once it is, a left-handed
  	  	// layout flips the frame and the dismiss button with a 180° Y rotation.
  	  	if (menu == null) return;
	  	float rotate=isLeftHand?180:0.0f;
	    {
	  	  	notificationFrame.setRotationY(rotate);
	  	  	dismissButton.setRotationY(rotate);
	    }
	}

	@Override
	public void onClick(View v) {
		if (v == dismissButton) dismissMessage();
	}

	/**
	 * The queue is only changed when a message is shown, but the panel is refreshed either way.
	 */
	private void dismissMessage() {
		if (entry != null) {
			CommunicationTube.communicationTube.removeSeenMessage(entry.getKey());
		}
		showNextNotification();
	}

	private void setViewWithInfo(View view) {
		// Null means nothing to show, so the group is GONE. Otherwise it stays INVISIBLE until
		// showPanel runs, since WebView content arrives later.
		notificationFrame.removeAllViews();
    	notificationGroup.setVisibility((view == null) ? View.GONE : View.INVISIBLE);
		if (view == null) return;

		if (view instanceof WebView) {
			notificationFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			return;
		}

		// Non-web views are wrapped in a scroller with permanent scrollbars so long text stays
		// reachable.
		ScrollView scroller=new ScrollView(context);
		scroller.setScrollbarFadingEnabled(false);
		notificationFrame.addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scroller.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void showPanel() {
		// The change is posted to the parent view, so it runs on the UI thread after the current
		// work. requestLayout makes the new content measured before it is revealed.
		parentView.post(() -> {
			notificationGroup.requestLayout();
			notificationGroup.setVisibility(View.VISIBLE);
		});
	}
}
