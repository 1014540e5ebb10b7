package de.evtelin.track.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import de.evtelin.trackbysms.R;
import de.evtelin.utils.Constants;

/**
 * The PIN check of the screens. The PIN is set in General settings (preference "pin"); once a
 * screen was stopped, it asks for the PIN on the screen handed to init.
 */
public class PasswordActivity {

	public static boolean showOnNext_onStart = false;
	static Activity mActivity;
	static Handler mHandler;

	public static void init(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	static String getPin() {
		return mActivity.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).getString("pin", "");
	}

	/** True once a screen was stopped and a PIN is set. */
	public static boolean isShowPassword() {
		return showOnNext_onStart && mActivity != null && getPin().length() > 0;
	}

	/**
	 * The right PIN closes the dialog, a wrong one says so and asks again; backing out closes the
	 * screen.
	 */
	public static void showPWinputDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final Activity activity = mActivity;
				final EditText input = new EditText(activity);
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.pin_title).setView(input)
						.setPositiveButton(android.R.string.ok, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								activity.finish();
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						if (input.getText().toString().equals(getPin())) {
							showOnNext_onStart = false;
							dialog.dismiss();
						} else {
							input.setText("");
							Toast.makeText(activity, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
