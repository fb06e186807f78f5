/*
 * Makes a settings entry that reads two extra string attributes, tip and url, from its XML, shows
 * its title over several lines, and reacts to a tap. With no tip, the tap opens the url at once.
 * Otherwise a dialog shows the tip, and its positive button opens the url. A tip that contains a
 * link is shown as HTML with clickable links.
 */
package me.i38.anki.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.i38.anki.util.ActivityUtils;

public class MsgPreference extends Preference implements View.OnClickListener {

	/**
	 * Never null after construction: a missing attribute becomes an empty string.
	 */
	private String tip, url;

	public MsgPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        loadAttributes(context, attrs);
    }

	public MsgPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	private String readStringAttribute(AttributeSet attrs, String androidName, String name, String def) {
        // A resource reference such as a string resource gives a nonzero id; a literal value gives
        // 0 and is read as plain text.
        int id = attrs.getAttributeResourceValue(androidName, name, 0);
        if (id == 0) {
			String value = attrs.getAttributeValue(androidName, name);
			return value != null ? value : def;
        } else {
            return getContext().getResources().getString(id);
        }
	}
    private void loadAttributes(Context context, AttributeSet attrs) {
		// The null namespace means the attributes are written without a prefix, e.g. tip="..."
		// rather than android:tip.
		tip = readStringAttribute(attrs, null, "tip", "");
		url = readStringAttribute(attrs, null, "url", "");
    }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Makes the whole row a tap target that ends up in onClick.
		view.setOnClickListener(this);

		TextView titleView = (TextView)view.findViewById(android.R.id.title);

		if (titleView != null) {
			// Lets long titles wrap instead of being cut off.
			titleView.setSingleLine(false);
		}
	}

	@Override
	public void onClick(View view) {
		if (TextUtils.isEmpty(tip)) {
			ActivityUtils.openUrl(this.url);
		} else {
			// A plain substring test: any "<a href" in the tip switches to HTML rendering.
			boolean viewAsHtml = tip .indexOf("<a href") != -1;

			AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setMessage(viewAsHtml ? Html.fromHtml(this.tip) : this.tip)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityUtils.openUrl(MsgPreference.this.url);
					}
				})
				.show();
                // Set after show(), because the dialog's message view is only built once the
                // dialog is shown.
                if (viewAsHtml) {
                    ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
        }
	}
}
