/*
 * Runs one login and one logout through FacebookManager against GraphServer and LoginPage, and
 * prints the player's data after each step. The SDK's executor is not replaced here, so its
 * requests run on their own threads rather than in a test queue.
 */
package com.GalvaFen.ColorSheep;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import facebookstub.GraphServer;
import facebookstub.LoginPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the game's (Unity's) part: starts MainActivity, logs the player in on the login page
 * stand-in with the account of stubs/account.json (or -Daccount=FILE), waits for the data as a
 * game polls it each frame, prints it, logs out and prints it again.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// The path comes from the system property "account" and is read relative to the working
		// directory unless it is absolute; a missing file stops the run before the game starts.
		JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("account", "stubs/account.json")))));
		GraphServer.install();
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();

		FacebookManager.FB_Init();
		FacebookManager.FB_LogIn();
		Intent login = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		game.pause();
		LoginPage page = LoginPage.logIn(login, account);
		shadowOf(game.get()).receiveResult(login, page.resultCode, page.data);
		game.resume();
		// Each frame idles the main looper, where request results are posted, then sleeps 20 ms
		// while the requests run elsewhere. After 500 frames, about 10 seconds of sleep, the loop
		// gives up, so a load that never ends still prints.
		int frames = 0;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (FacebookManager.FB_IsLoadingData() && ++frames < 500);
		print("After FB_LogIn");

		FacebookManager.FB_LogOut();
		print("After FB_LogOut");
	}

	private static void print(String when) {
		System.out.println(when + ": FB_IsLoggedIn()=" + FacebookManager.FB_IsLoggedIn()
				+ " FB_GetUserName()=\"" + FacebookManager.FB_GetUserName()
				+ "\" FB_GetUserFBID()=\"" + FacebookManager.FB_GetUserFBID()
				+ "\" FB_GetFriends()=\"" + FacebookManager.FB_GetFriends() + "\"");
	}
}
