/*
 * Shows the about layout with its text view filled by the whole raw about resource, read as UTF-8.
 */
package com.velmevel.timerun;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

public class AboutDlg extends Dialog {
	public AboutDlg(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As in PopupDlg, a failure is only printed and the dialog then shows empty.
		try {
			setContentView(R.layout.about);
			InputStream in = getContext().getResources().openRawResource(R.raw.about);
			// The \\A delimiter matches only at the start of input, so next() returns the entire
			// stream as one token, and an empty resource makes next() throw.
			try {
				((TextView)findViewById(R.id.info_text)).setText(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			finally {
				in.close();
			}
		}
		catch(Throwable err) {
			err.printStackTrace();
		}
	}
}
