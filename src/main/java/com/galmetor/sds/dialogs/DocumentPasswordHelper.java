/*
 * Builds password dialogs from plain EditText fields. requestPassword stores a new app password
 * after two matching entries. toggleProtection and showPasswordDialog both go through askPassword,
 * which compares the entry with the password they pass in and runs their action only on a match.
 * The actions either flip one item's protected flag or unlock the whole session in AppSession.
 * Each then redraws the given adapter so its rows reflect the new state.
 */
package com.galmetor.sds.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.frontend.DocumentPagesActivity.adapter.PagesAdapter;
import com.galmetor.sds.util.AppSession;

/**
 * The app password: setting it, protecting or unprotecting one item with it, and unlocking the
 * protected items for this session.
 */
public class DocumentPasswordHelper {

	/**
	 * A one-method callback, so that askPassword can run different actions after the same check.
	 */
	private interface PasswordCallback {
		void onPasswordEntered();
	}

	/**
	 * Asks for a password and runs the callback when the entered text equals it.
	 */
	private static void askPassword(final Activity activity, int title, final String password, final PasswordCallback callback) {
		final EditText input = new EditText(activity);
		// The password variation masks the typed characters only when combined with
		// TYPE_CLASS_TEXT.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint(R.string.pdf_password_hint);
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This is an exact, case-sensitive match against the password argument,
						// not a new read of the settings. A mismatch shows a toast, and the dialog
						// closes either way.
						if (input.getText().toString().equals(password)) {
							callback.onPasswordEntered();
						} else {
							Toast.makeText(activity, R.string.wrong_password, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Asks for the app password to be set (entered twice).
	 */
	public static void requestPassword(final Activity activity) {
		final EditText first = new EditText(activity);
		first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		first.setHint(R.string.pdf_password_hint);
		final EditText second = new EditText(activity);
		second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		second.setHint(R.string.pdf_password_again_hint);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(first);
		layout.addView(second);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.set_app_password)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String password = first.getText().toString();
						// An empty first field is refused before the comparison, so this dialog
						// never stores a blank password.
						if (password.isEmpty()) {
							Toast.makeText(activity, R.string.EnterPassword, Toast.LENGTH_LONG).show();
						} else if (!password.equals(second.getText().toString())) {
							Toast.makeText(activity, R.string.PasswordMisMatch, Toast.LENGTH_LONG).show();
						} else {
							// Stored under the System_Protect key, the one the settings screen
							// uses.
							new LocalSettings(activity).setSystemProtect(password);
							Toast.makeText(activity, R.string.app_password_set, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * After the app password is entered, protects the item with the given id, or unprotects it if
	 * it is protected: a page when the adapter is a page list, else a file (folder or document).
	 */
	public static void toggleProtection(final Activity activity, String password, final Object id, final RecyclerView.Adapter adapter) {
		askPassword(activity, R.string.enter_app_password, password, new PasswordCallback() {
			@Override
			public void onPasswordEntered() {
				// The adapter type decides what the id means: a page id for a PagesAdapter,
				// otherwise the id of a folder or document.
				if (adapter instanceof PagesAdapter) {
					DocumentPage page = DocumentPage.findById((Integer) id, activity);
					// Writes the opposite of the current state, so one call protects the item and
					// the next call unprotects it.
					page.setProtected(activity, !page.isProtected(activity));
				} else {
					FileModel file = new FileModel(activity).loadById((Integer) id);
					file.setProtected(activity, !file.isProtected(activity));
				}
				// Redraws every row, because only the item's id is known, not its position.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * After the app password is entered, opens the protected items for this session.
	 */
	public static void showPasswordDialog(Activity activity, String password, final RecyclerView.Adapter adapter) {
		askPassword(activity, R.string.enter_app_password, password, new PasswordCallback() {
			@Override
			public void onPasswordEntered() {
				// Unlocks all protected items for the session at once, rather than a single one.
				AppSession.getInstance().setUnlocked(true);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
