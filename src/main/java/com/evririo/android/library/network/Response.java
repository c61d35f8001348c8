/*
 * Holds the error code and description of a server or network reply and turns them into alert
 * dialogs for an Activity. An error code of "0" means success, and any other value picks a title
 * and message in setupErrorTitleAndMessage. That method stores the pair in dialogTitle and
 * dialogMessage for getErrorDialog to read straight after. The static helpers build plain OK
 * dialogs from strings or resource ids without using any Response state. The getSucceedDialog
 * variants build info dialogs whose OK button can finish the activity, and the builders that check
 * the activity return null for a null one.
 */
package com.evririo.android.library.network;

import android.app.Activity;
import android.content.DialogInterface;

import com.evririo.android.library.app.AlertDialog;

import mobi.valdalia.R;

public class Response
{
/**
 * Defaults to "0", so a new Response counts as a success until setErrorCode changes it; it must
 * stay non-null because isSuccess and setupErrorTitleAndMessage call equals on it.
 */
protected String	errorCode	= "0";
protected String	errorDesc	= "";
/**
 * Written by setupErrorTitleAndMessage and read by getErrorDialog, so they only hold meaningful
 * text right after that call.
 */
protected String	dialogTitle, dialogMessage;


public Response()
{
	super();
}


public String getErrorCode()
{
	return errorCode;
}


public void setErrorCode(String errorCode)
{
	this.errorCode = errorCode;
}


public String getErrorDesc()
{
	return errorDesc;
}


public void setErrorDesc(String errorDesc)
{
	this.errorDesc = errorDesc;
}


public boolean isSuccess()
{
	// The comparison is exact, so a code such as "00" or " 0" counts as a failure.
	return (errorCode.equals("0"));
}


public static AlertDialog createSimpleDialog(Activity activity, String alertTitle, String alertBody)
{
	AlertDialog dlg=null;
	// Any null argument yields a null dialog instead of an exception, so callers must check the
	// result before showing it.
	if(activity!=null&&alertTitle!=null&&alertBody!=null)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.alert_button_ok, null);
		builder.setTitle(alertTitle);
		builder.setMessage(alertBody);
		dlg=builder.create();
	}
	return dlg;
}


public static AlertDialog createSimpleDialog(Activity activity, int alertTitleId, int alertBodyId)
{
	// The resource ids are resolved before the null check in the String overload, so activity must
	// not be null here.
	return createSimpleDialog(activity, activity.getString(alertTitleId), activity.getString(alertBodyId));
}


public static AlertDialog createErrorSimpleDialog(Activity activity, String alertBody)
{
	// activity must not be null because getString runs first; a null alertBody makes the result
	// null.
	return createSimpleDialog(activity, activity.getString(R.string.alert_title_error), alertBody);
}


public static AlertDialog createErrorSimpleDialog(Activity activity, int alertBodyId)
{
	return createSimpleDialog(activity, activity.getString(R.string.alert_title_error), activity.getString(alertBodyId));
}


public static AlertDialog createUnknownErrorSimpleDialog(Activity activity)
{
	AlertDialog dlg=null;
	if(activity!=null)
	{
		String title=activity.getString(R.string.alert_title_error);
		String msg=activity.getString(R.string.alert_error_unknown_error);
		dlg=createSimpleDialog(activity, title, msg);
	}
	return dlg;
}


public AlertDialog getErrorDialog(final Activity activity)
{
	return getErrorDialog(activity, false);
}


public AlertDialog getErrorDialog(final Activity activity, final boolean autofinish)
{
	AlertDialog dialog=null;
	if(activity!=null)
	{
		// Must run before the builder reads dialogTitle and dialogMessage, since it fills both
		// fields from the current error code.
		setupErrorTitleAndMessage(activity);
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.alert_button_ok, null);
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		// With autofinish the neutral button is set again, this time with a listener that finishes
		// the activity when OK is pressed.
		if(autofinish==true)
		{
			builder.setNeutralButton(R.string.alert_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			});
		}
		dialog=builder.create();
	}
	return dialog;
}


/**
 * Setup dialog window message according to errorCode from response
 * 
 * @param activity
 */
protected void setupErrorTitleAndMessage(Activity activity)
{
	// Starting from the generic error text means any code not matched below, for example "999",
	// keeps the error title and the unknown-error message.
	dialogTitle=activity.getString(R.string.alert_title_error);
	dialogMessage=activity.getString(R.string.alert_error_unknown_error);
	// Each code is tested by its own if, and a match overwrites both fields; for example "404"
	// ends with the warning title and alert_error_http_404, and "0" with the info title and
	// alert_success.
	if(this.getErrorCode().equals("0"))
	{
		dialogTitle=activity.getString(R.string.alert_title_info);
		dialogMessage=activity.getString(R.string.alert_success);
	}
	if(this.getErrorCode().equals("A-0002"))
	{
		dialogTitle=activity.getString(R.string.alert_title_error);
		dialogMessage=activity.getString(R.string.alert_error_connection_error);
	}
	if(this.getErrorCode().equals("1008"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_auth_by_fb_failed);
	}
	if(this.getErrorCode().equals("1003"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_invalid_login_password);
	}
	if(this.getErrorCode().equals("1005"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_validation);
	}
	if(this.getErrorCode().equals("2003"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_registr_user_exists);
	}
	if(this.getErrorCode().equals("2004"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_registr_fb_token_exists);
	}
	if(this.getErrorCode().equals("1007"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_password_change);
	}
	if(this.getErrorCode().equals("2003"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_registr_user_exists);
	}
	if(this.getErrorCode().equals("A-0003"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_connection_timeout);
	}
	if(this.getErrorCode().equals("A-0004"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_invalid_response);
	}
	if(this.getErrorCode().equals("1006"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_invalid_api_key);
	}
	if(this.getErrorCode().equals("403"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_http_403);
	}
	if(this.getErrorCode().equals("404"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_http_404);
	}
	if(this.getErrorCode().equals("500"))
	{
		dialogTitle=activity.getString(R.string.alert_title_warning);
		dialogMessage=activity.getString(R.string.alert_error_http_500);
	}
}


public AlertDialog getSucceedDialog(final Activity activity, final String title, final DialogInterface.OnClickListener onClickListener)
{
	AlertDialog dialog=null;
	if(activity!=null)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		// The title argument is shown as the message, while the dialog title is always the info
		// resource.
		builder.setMessage(title);
		builder.setTitle(R.string.alert_title_info);
		// The caller's listener runs when OK is pressed.
		builder.setPositiveButton(R.string.alert_button_ok, onClickListener);
		dialog=builder.create();
	}
	return dialog;
}


public AlertDialog getSucceedDialog(final Activity activity, final boolean finishActivity, final String title)
{
	AlertDialog dialog=null;
	if(activity!=null)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setMessage(title);
		builder.setTitle(R.string.alert_title_info);
		builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// finishActivity is read when OK is pressed; false leaves the activity open.
				if(finishActivity==true)
				{
					activity.finish();
				}
			}
		});
		dialog=builder.create();
	}
	return dialog;
}


public AlertDialog getSucceedDialog(final Activity activity, final String title)
{
	return getSucceedDialog(activity, false, title);
}
}
