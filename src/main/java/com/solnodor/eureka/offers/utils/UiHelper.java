/*
 * Builds and shows AlertDialogs: generic button and custom-view dialogs, rating and update
 * prompts, a terms and privacy acceptance dialog, a tip dialog, a one-time-use warning and an app
 * chooser for share intents. Every dialog is built on getContextWrapper's Holo Light themed
 * context, so it looks the same whatever theme the caller uses. Results go back through listeners
 * passed in, or through the OneTimeUseWarningClickListener and OnShareListener interfaces declared
 * here. The rating and update prompts reach the store listing through openStoreLink.
 */
package com.solnodor.eureka.offers.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnodor.eureka.DeviceInfo;
import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class UiHelper {

	/**
	 * A null listener still yields a button that closes the dialog, since AlertDialog buttons
	 * dismiss it after their listener runs.
	 */
	public static void showDialog(Context context, String title, String message, 
			String positiveButtonText, String negativeButtonText,
			OnClickListener positiveButtonListener, OnClickListener negativeButtonListener, boolean isCancelable) {
		Context dialogContext = getContextWrapper(context);		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButtonText, positiveButtonListener)
		.setNegativeButton(negativeButtonText, negativeButtonListener)
		.setCancelable(isCancelable)
		.create()
		.show();
	}

	/**
	 * Same as the first overload but with a view the caller already built, shown below the
	 * message.
	 */
	public static void showDialog(Context context, String title, String message, 
			String positiveButtonText, String negativeButtonText,
			OnClickListener positiveButtonListener, OnClickListener negativeButtonListener, View view, boolean isCancelable) {
		Context dialogContext = getContextWrapper(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButtonText, positiveButtonListener)
		.setNegativeButton(negativeButtonText, negativeButtonListener)
		.setView(view)
		.setCancelable(isCancelable)
		.create()
		.show();
	}

	/**
	 * The custom view is inflated with the caller's context, not the themed wrapper, so it takes
	 * the caller's theme while the dialog frame uses Holo Light; with no parent, the root layout
	 * params in the XML are not applied.
	 */
	public static void showDialog(Context context, String title, String message, 
			String positiveButtonText, String negativeButtonText,
			OnClickListener positiveButtonListener, OnClickListener negativeButtonListener, int customViewId, boolean isCancelable) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);									
		View dialogView = inflater.inflate(customViewId, null);

		Context dialogContext = getContextWrapper(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButtonText, positiveButtonListener)
		.setNegativeButton(negativeButtonText, negativeButtonListener)
		.setView(dialogView)
		.setCancelable(isCancelable)
		.create()
		.show();
	}
	
	/**
	 * Single-button form of the previous overload; when isCancelable is false, the positive button
	 * is the only way to close the dialog.
	 */
	public static void showDialog(Context context, String title, String message, 
			String positiveButtonText,
			OnClickListener positiveButtonListener, int customViewId, boolean isCancelable) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);									
		View dialogView = inflater.inflate(customViewId, null);
		
		Context dialogContext = getContextWrapper(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButtonText, positiveButtonListener)
		.setView(dialogView)
		.setCancelable(isCancelable)
		.create()
		.show();
	}

	/**
	 * Non-cancelable, so the user must answer: Yes opens the store listing, No opens an email
	 * chooser for contacting support with a device summary in the body.
	 */
	public static void showRatingDialog(Context context) {
		final Context dialogContext = getContextWrapper(context);		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(R.string.rating_dialog_title);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.rating_dialog_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_rating_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the store listing for this package
				openStoreLink(dialogContext, Constants.PLAY_STORE_DEEP_LINK);
			}
		});
		builder.setNegativeButton(R.string.dialog_rating_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {						
				// ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle that
				// scheme.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
				String SUPPORT_EMAIL_ADDRESS = "support@mail.example"; 

				final String schemaString = "mailto";
				final String contactSupportSubject = dialogContext.getString(R.string.contact_support_subject);
				final String contactSupportBodyPrefix = dialogContext.getString(R.string.contact_support_body_prefix);							
				final String emailBody = new StringBuilder().append(contactSupportBodyPrefix).append("\n\n").append(DeviceInfo.getDeviceInfoSummary(dialogContext)).toString();
				// Each part is passed through Uri.encode so spaces, newlines, & or ? in the
				// subject and body cannot break the query; the two newlines between prefix and
				// device summary become %0A%0A.
				final String uriString = 
						schemaString + ":" + Uri.encode(SUPPORT_EMAIL_ADDRESS) + "?subject=" + Uri.encode(contactSupportSubject) + "&body=" + Uri.encode(emailBody);						
				emailIntent.setData(Uri.parse(uriString));										
				dialogContext.startActivity(Intent.createChooser(emailIntent, dialogContext.getString(R.string.send_email)));
			}
		});
		builder.show();
	}

	/**
	 * Opens a market: link. Without an app that handles market: URIs there is no store page to
	 * open, and nothing happens.
	 */
	static void openStoreLink(Context context, String uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			// No app handles market: URIs, so there is no store page to open
		}
	}

	/**
	 * Non-cancelable with a single button; pressing it opens the store link and closes the dialog,
	 * and nothing here shows the prompt again.
	 */
	public static void showUpdateDialog(Context context) {
		final Context dialogContext = getContextWrapper(context);		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(R.string.update_required_title);
		builder.setMessage(R.string.update_required_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.update_required_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openStoreLink(dialogContext, Constants.PLAY_STORE_DEEP_LINK);
			}
		});		
		builder.show();
	}

	/**
	 * Builds the opt-in text as HTML: the disclaimer, a link to termsURL, then the localized "and"
	 * with a link to privacyURL and a final period. Texts come from the caller's context, while
	 * the layout and labels come from the themed wrapper over it.
	 */
	public static void showTermsPPDialog(Context context, OnClickListener positiveListener, OnClickListener negativeListener) {
		final Context dialogContext = getContextWrapper(context);
		LayoutInflater inflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

		View dialogLayout = inflater.inflate(R.layout.dialog_terms_pp, null);
		TextView privacyTocTV = (TextView)dialogLayout.findViewById(R.id.optInTV);
		final String termsURL = context.getString(R.string.toc_url);
		final String privacyURL = context.getString(R.string.privacy_policy_url);

		final String disclaimer = context.getString(R.string.privacy_toc_text);
		final String terms = context.getString(R.string.toc);
		final String and  = context.getString(R.string.and);
		final String privacy  = context.getString(R.string.privacy_policy);

		StringBuilder sBuilder = new StringBuilder();							

		// With terms text "Terms" and URL u this yields ' <a href="u">Terms</a>'; the leading
		// space separates the link from the disclaimer.
		String tocPart = sBuilder.append(" ").append("<a href=\"").append(termsURL).append("\"").append(">").
				append(terms).append("</a>").toString();

		// A fresh builder, since toString does not reset the old one and appending to it would
		// repeat tocPart.
		sBuilder = new StringBuilder();
		String ppPart = sBuilder.append(" ").append(and).append(" ").append("<a href=\"").append(privacyURL).append("\"").append(">").
				append(privacy).append("</a>.").toString();


		privacyTocTV.setText(Html.fromHtml(new StringBuilder().append(disclaimer).append(tocPart).append(ppPart).toString()));
		// Without LinkMovementMethod the links from Html.fromHtml render but do not respond to
		// taps.
		privacyTocTV.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(dialogLayout);									
		// The user must press accept or decline; each listener decides what follows.
		builder.setCancelable(false);
		builder.setTitle(dialogContext.getString(R.string.terms_updated));
		builder.setPositiveButton(dialogContext.getString(R.string.accept_button_label), positiveListener);
		builder.setNegativeButton(dialogContext.getString(R.string.decline_button_label), negativeListener);

		builder.show();
	}

	/**
	 * The share button sits in the custom title view and takes a View-level listener, while OK is
	 * a regular dialog button; the checkbox layout is shown as the dialog view, but this method
	 * does not read its state.
	 */
	public static void showTipDialog(Context context, String tip, View.OnClickListener shareButtonListener, OnClickListener okListener) {
		final Context dialogContext = getContextWrapper(context);
		LayoutInflater inflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tipActionItem = inflater.inflate(R.layout.dialog_with_action_item, null);
		View dontAskAgainView = inflater.inflate(R.layout.always_display_checkbox, null);
		View shareButton = tipActionItem.findViewById(R.id.shareButton);		
		shareButton.setOnClickListener(shareButtonListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);	    				
		builder.setCancelable(true);			
		builder.setPositiveButton(R.string.dialog_ok, okListener);
		builder.setCustomTitle(tipActionItem);
		builder.setView(dontAskAgainView);
		builder.setMessage(tip);
		builder.show();
	}

	public interface OneTimeUseWarningClickListener {		
		/**
		 * When continue is true, proceed to intent, otherwise cancel the intent creation request.
		 * If dontWarnAgain is checked, don't show this warning from now on.
		 */	
		public void onClick(boolean continueToIntent, boolean dontWarnAgain);		
	}

	/**
	 * Both buttons report the checkbox state, so the choice not to warn again is passed on whether
	 * the user continues or cancels; closing by back or an outside touch calls neither.
	 */
	public static void showOneTimeUseWarning(Context context, final OneTimeUseWarningClickListener clickListener) {
		final Context dialogContext = getContextWrapper(context);
		LayoutInflater inflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				

		View dontWarnAgainView = inflater.inflate(R.layout.dont_ask_checkbox, null);		

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setCancelable(true);			
		builder.setView(dontWarnAgainView);
		builder.setTitle(R.string.one_time_use_warning_title);
		builder.setMessage(R.string.one_time_use_warning_message);
		builder.setPositiveButton(R.string.dialog_ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final AlertDialog alertDialog = (AlertDialog)dialog;
				// Looked up through the dialog, so the id dontAskCB must exist in the
				// dont_ask_checkbox layout.
				CheckBox checkBox = (CheckBox)alertDialog.findViewById(R.id.dontAskCB);
				final boolean dontAskAgain = checkBox.isChecked();
				clickListener.onClick(true, dontAskAgain);
			}});
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final AlertDialog alertDialog = (AlertDialog)dialog;
				CheckBox checkBox = (CheckBox)alertDialog.findViewById(R.id.dontAskCB);
				final boolean dontAskAgain = checkBox.isChecked();
				clickListener.onClick(false, dontAskAgain);
			}});

		builder.show();
	}

	public interface OnShareListener {
		// called when the user picks an app for the intent, with the app's name and package name
		public void onShare(String appName, String packageName);
	}
	/**
	 * Lists the activities that can handle intent in its own dialog instead of the system chooser;
	 * a tap pins the intent to that activity, starts it, then reports the app's label and package.
	 * With no matching activity the list is empty.
	 */
	public static void createIntentChooser(final Context context, final Intent intent, String title,
			final OnShareListener onShareListener) {		

		final Context dialogContext = getContextWrapper(context);
		final PackageManager pm = dialogContext.getPackageManager();
		// Flag 0 applies no MATCH_DEFAULT_ONLY filtering, so activities without the DEFAULT
		// category are listed too.
		ArrayList<ResolveInfo> resolveInfos = (ArrayList<ResolveInfo>) pm.queryIntentActivities(intent, 0);    

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title);

		final ShareIntentGridAdapter adapter = new ShareIntentGridAdapter(dialogContext, resolveInfos);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position; the adapter shows exactly resolveInfos, so it
				// indexes that list directly.
				ResolveInfo info = adapter.getItem(which);
				final String appChoicePackage = info.activityInfo.packageName;
				final String appChoiceName = info.activityInfo.applicationInfo.loadLabel(dialogContext.getPackageManager()).toString();

				// Makes the intent explicit for the chosen activity; this changes the caller's
				// Intent object, so later reuse keeps this component.
				intent.setClassName(appChoicePackage, info.activityInfo.name);
				dialogContext.startActivity(intent);								
				// The listener may be null; it runs only after startActivity returns.
				if (onShareListener != null)
					onShareListener.onShare(appChoiceName, appChoicePackage);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Wraps rather than replaces the caller's context, so startActivity and resources still go
	 * through it; AlertDialog needs an Activity context to show, so callers must pass one.
	 */
	public static Context getContextWrapper(Context context) {
		Context contextWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
		return contextWrapper;
	}
}
