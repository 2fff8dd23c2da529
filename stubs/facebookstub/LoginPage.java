/*
 * Stand-in for Facebook's login page, which can't be reached from here. Given the intent that the
 * app started for a login, it runs the SDK's LoginActivity as Android would and plays the player on
 * the page that the activity's web dialog opens: logging in redirects the dialog's WebView to its
 * redirect_uri with an access token that the Graph server stand-in issues for the account;
 * refusing redirects it with OAuth's error=access_denied. It hands back LoginActivity's result,
 * for the caller to deliver to the activity that asked for it.
 */
package facebookstub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public final class LoginPage {
	public final int resultCode;
	public final Intent data;

	private LoginPage(Activity finished) {
		resultCode = shadowOf(finished).getResultCode();
		data = shadowOf(finished).getResultIntent();
	}

	/** The player logs in with the account. */
	public static LoginPage logIn(Intent login, JSONObject account) {
		return play(login, "#access_token=" + GraphServer.issueToken(account) + "&expires_in=5184000");
	}

	/** The player refuses. */
	public static LoginPage cancel(Intent login) {
		return play(login, "?error=access_denied&error_reason=user_denied");
	}

	private static LoginPage play(Intent login, String answer) {
		// Android grants the manifest's INTERNET permission at install, and tells who asked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login);
		shadowOf(controller.get()).setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
		controller.setup();
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		Uri opened = Uri.parse(shadowOf(page).getLastLoadedUrl());
		if (!opened.getPath().endsWith("/dialog/oauth") || opened.getQueryParameter("client_id") == null) {
			throw new IllegalStateException("not a login page: " + opened);
		}
		// No page is loaded and no sign-in is shown: the redirect goes straight to the dialog's
		// WebViewClient. On Facebook, the player signs in first and the page itself then navigates
		// to redirect_uri.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, opened.getQueryParameter("redirect_uri") + answer);
		shadowOf(Looper.getMainLooper()).idle();
		return new LoginPage(controller.get());
	}

	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
