/*
 * Shows a dialog with a label and a masked single-line text field, and tells a listener when the
 * text entered equals the password given to the constructor. The Accept handler is attached in
 * onShow, because AlertDialog buttons exist only once the dialog is shown. Setting that handler
 * directly on the button stops the automatic dismiss, so a wrong entry shows a toast and leaves
 * the dialog open.
 */
package com.rennerex.library.udp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennerex.library.R;

/**
 * Dialog asking for a password. The listener is notified when the entered
 * password matches the expected one.
 */
public class PasswordDialog extends AlertDialog implements
		DialogInterface.OnShowListener
{
	private final String password;

	public interface PasswordListener
	{
		void OnCorrectPassword(PasswordDialog dialog);
	}

	private PasswordListener listener;
	private EditText edit;

	public PasswordDialog(Context context, String password, String passForWhat)
	{
		super(context);
		this.password = password;
		String passfor = context.getString(R.string.Password_for$_);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView pwText = new TextView(context);
		pwText.setTextColor(Color.WHITE);
		pwText.setText(R.string.Password$);
		edit = new EditText(context);
		edit.setSelectAllOnFocus(true);
		edit.setHint(R.string.Password);
		edit.setSingleLine();
		edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		edit.setMinWidth(200);
		edit.setText("");
		layout.addView(pwText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(edit, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setTitle(passfor + passForWhat);
		setView(layout);
		// Passing null listeners still adds both buttons, and Cancel dismisses the dialog by
		// default.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.Cancel), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_POSITIVE, context.getString(R.string.Accept), (DialogInterface.OnClickListener) null);
		this.setOnShowListener(this);
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		this.getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String pw = edit.getText().toString();
				// The match is exact and case-sensitive, so an empty entry matches only an empty
				// expected password.
				if (pw.equals(password))
				{
					if (listener != null)
					{
						// The listener runs before dismiss, while the dialog is still showing.
						listener.OnCorrectPassword(PasswordDialog.this);
					}
					PasswordDialog.this.dismiss();
				} else
				{
					Toast.makeText(getContext(), R.string.Wrong_password,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns this so it can be chained after the constructor; the listener must be set before
	 * Accept is pressed.
	 */
	public PasswordDialog setPasswordListener(PasswordListener l)
	{
		this.listener = l;
		return this;
	}

}
