/*
 * Dialog whose layout holds a web view that loads a fixed remote page with JavaScript on; any
 * error while setting it up is printed and swallowed.
 */
package com.velmevel.timerun;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PopupDlg extends Dialog {
	public PopupDlg(Context context) {
		super(context);
	}
	
	/**
	 * Looked up on each call, so it is only usable once onCreate has set the popup layout.
	 */
	public WebView webView() { return (WebView)findViewById(R.id.popupweb); }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup);
			WebView web = webView();
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(true);
			web.loadUrl("https://stopwatch-apps.example/newapps/popup.html");
		}
		catch(Throwable err) {
			err.printStackTrace();
		}
	}
}
