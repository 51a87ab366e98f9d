/*
 * Loads licenses.txt from the app assets as UTF-8 once, then shows it in a scrolling dialog 5000
 * characters at a time. The constructor reads the asset. showLicensesDialog builds a TextView and
 * a Next button. The first chunk and each click go through appendText, whose returned length
 * advances mAppendPos. The button is hidden once the text has been fully appended.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.noSdkProguardInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicensesDialog implements noSdkProguardInterface {

	private String mLicenses;
	private Context mContext;

	private final int APPEND_SIZE = 5000;
	private TextView mTextView;
	private Button mNextButton;
	/**
	 * Offset of the next character to append.
	 */
	private int mAppendPos = 0;

	public LicensesDialog(Context aContext) {
		mContext = aContext;

		byte buffer[] = new byte[256];
		ByteArrayOutputStream os = null;
		InputStream is = null;
		int fsize;
		try {
			os = new ByteArrayOutputStream();
			is = mContext.getAssets().open("licenses.txt");
			// Copies 256 bytes at a time until read returns -1 at the end of the stream.
			while ((fsize = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, fsize);
			}
			// Any failure leaves mLicenses null, and showLicensesDialog then shows nothing.
			mLicenses = os.toString("utf-8");
		} catch (Exception e) {

		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				;
			}
		}
	}

	public void showLicensesDialog() {
		if (mContext == null || mLicenses == null || mLicenses.length() == 0) {
			return;
		}

		// TextView
		mTextView = new TextView(mContext);
		mAppendPos += appendText(mLicenses, mAppendPos, APPEND_SIZE);

		// Button
		mNextButton = new Button(mContext);
		mNextButton.setText(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_Next"));
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppendPos += appendText(mLicenses, mAppendPos, APPEND_SIZE);
				if (mAppendPos >= mLicenses.length()) {
					mNextButton.setVisibility(View.GONE);
				}
			}
		});
		// A text of 5000 characters or fewer fits in the first chunk, so the button is hidden at
		// once.
		if (mAppendPos >= mLicenses.length()) {
			mNextButton.setVisibility(View.GONE);
		}

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mTextView);
		layout.addView(mNextButton);
		ScrollView sv = new ScrollView(mContext);
		sv.addView(layout);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(sv);
		builder.setNegativeButton(mContext.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKButton")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	private int appendText(String text, int start, int size) {
		// Clamps the last chunk. For 12000 characters, the third call starts at 10000, and 15000
		// >= 12000 cuts its size to 2000.
		if (start + size >= text.length()) {
			size = text.length() - start;
		}
		mTextView.append(text, start, start + size);
		return size;
	}
}
