package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class SFLNicknameDialog extends Activity
{
	// Misc
	private final static String TAG = "SFLNicknameDialog";
	private final int DELAY_BEFORE_ACTIVITY_FINISH_MILLIS = 100;

	// Displaying
	private static boolean showing = false;
	private AlertDialog alertDialog = null;

	// Instance info
	private EditText editText = null;
	private static String title = null;
	private static String message = null;
	private static String hintText = null;
	private static String cancelText = null;
	private static String confirmText = null;
	private static String prevNickname = null;

	// Methods: Show
	public static void Show(final String title, final String message, final String hintText, final String cancelText, final String confirmText, final String theirNickname)
	{
		if (showing) 
		{
			return;
		}

		showing = true;

		SFLNicknameDialog.title = title;
		SFLNicknameDialog.message = message;
		SFLNicknameDialog.hintText = hintText;
		SFLNicknameDialog.cancelText = cancelText;
		SFLNicknameDialog.confirmText = confirmText;

		// The previous nickname is optional
		if (theirNickname != null)
		{
			// Decode the nickname; an empty result means there is none
			SFLNicknameDialog.prevNickname = SFLUtils.DecodeStringFromUnity(theirNickname);
			if (SFLNicknameDialog.prevNickname.length() == 0)
			{
				SFLNicknameDialog.prevNickname = null;
			}
		}

		// Start the dialog
		Intent intent = new Intent(SFLUtils.GetContext(), SFLNicknameDialog.class);
		SFLUtils.GetContext().startActivity(intent);			
	}

	// Methods
	public static void SendNicknameConfirmedMessage(String nickname)
	{
		// Make sure we encode the string before sending it to Unity
		// (it comes from the EditText, so we want to make sure it is proper)
		String formattedNickname = SFLUtils.EncodeStringForUnity(nickname);

		// Notify Unity
		UnityPlayer.UnitySendMessage("GameManager", "OnNicknameDialogConfirmed", formattedNickname);
	}

	public static void SendNicknameCancelledMessage()
	{
		// Notify Unity
		UnityPlayer.UnitySendMessage("GameManager", "OnNicknameDialogCancelled", "");
	}
	
	// Callbacks
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sfl_nickname_dialog_layout);
		this.editText = null;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		// Show the dialog unless it is already up
		if (this.editText == null)
		{
			ShowDialog();
		}
		else
		{
			showing = true;
		}	
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		showing = false;
	}

	// Internal Methods
	private void ShowDialog()
	{
		// Create an alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Set the title
		builder.setTitle(title);

		// Set the message
		builder.setMessage(message);

		// Create the edit text
		this.editText = new EditText(builder.getContext());

		// Set the edittext options
		this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
		this.editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		if (this.prevNickname != null)
		{
			this.editText.setText(prevNickname);
			this.editText.setSelection(prevNickname.length());
		}
		else
		{
			this.editText.setHint(hintText);
		}

		//attach the editText to the dialog
		builder.setView(this.editText);

		// Set the positive button
		builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				SendNicknameConfirmedMessage(SFLNicknameDialog.this.editText.getText().toString().trim());
				DismissDialogAndFinishActivity();
			}
		});

		// Set the negative button
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SendNicknameCancelledMessage();
				DismissDialogAndFinishActivity();
			}
		});

		// Create the dialog
		this.alertDialog = builder.create();
		this.alertDialog.setCanceledOnTouchOutside(false);
		this.alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				// If the button is the BACK button...
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) 
				{
					SendNicknameCancelledMessage();
					DismissDialogAndFinishActivity();
					return true;
				}
				return false;
			}
		});

		// Show the dialog
		this.alertDialog.show();	
	}

	private void DismissDialogAndFinishActivity()
	{
		showing = false;
		this.editText = null;

		// If the alert dialog is null, just finish the activity
		if (this.alertDialog == null)
		{
			finish();
			return;
		}

		this.alertDialog.setView(null);
		this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Handler newHandler = new Handler();
				newHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, SFLNicknameDialog.this.DELAY_BEFORE_ACTIVITY_FINISH_MILLIS);
			}
		});
		this.alertDialog.dismiss();
		this.alertDialog = null;
	}
}
