/*
 * Drives MainActivity under Robolectric the way the game does, and checks FacebookManager's
 * getters between steps. Every test starts from an empty token cache, a fresh game run and the
 * in-process GraphServer, and logs in through LoginPage. The SDK's Graph requests run only when
 * answerNetwork is called, so a test can check the state both while data is loading and after it
 * arrives.
 */
package com.GalvaFen.ColorSheep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import facebookstub.GraphServer;
import facebookstub.LoginPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;

/** The jobs of FacebookManager as the game runs them, with the stand-ins of stubs/ as Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	/**
	 * LoginPage issues tokens for this account and GraphServer answers with it; its friends give
	 * the expected "12,34," and its name and id give the expected player.
	 */
	private static final String ACCOUNT =
			"{\"id\":\"7\",\"name\":\"Ann\",\"friends\":[{\"id\":\"12\",\"name\":\"Bo\"},{\"id\":\"34\",\"name\":\"Cy\"}]}";

	/** The SDK's requests, run when the test lets the network answer. */
	private final Queue<Runnable> network = new ArrayDeque<>();
	private ActivityController<MainActivity> game;
	private Intent launcher;

	@Before
	public void setUp() throws Exception {
		// Without clearing the SDK's cached token, a login saved by an earlier test would reopen
		// the session and skip the login page.
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).clear();
		// The SDK's background tasks are only queued here, so Graph requests stay pending until
		// answerNetwork runs them.
		Settings.setExecutor(network::add);
		GraphServer.install();
		startGame();
	}

	/** A new run of the game; FacebookManager's statics and the SDK's session statics outlive a test. */
	private void startGame() throws Exception {
		// Clears the SDK's private static context so the new run does not keep the one from the
		// previous run.
		Field context = Session.class.getDeclaredField("staticContext");
		context.setAccessible(true);
		context.set(null, null);
		// Each String static of FacebookManager becomes "" and each boolean becomes false, the
		// values a fresh run starts with; fields of other types keep their values.
		for (Field field : FacebookManager.class.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.getType() == String.class) {
				field.set(null, "");
			} else if (field.getType() == boolean.class) {
				field.set(null, false);
			}
		}
		Session.setActiveSession(null);
		launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.GalvaFen.ColorSheep");
		game = Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/**
	 * A request may post its result to the main looper, and that may queue more requests, so the
	 * queue is drained until nothing new appears, idling after each run.
	 */
	private void answerNetwork() {
		idle();
		while (!network.isEmpty()) {
			network.poll().run();
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startLogIn() {
		FacebookManager.FB_LogIn();
		// Robolectric removes the intent it returns, so a later check for "no new start" sees only
		// starts made after this one.
		ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", started.intent.getComponent().getClassName());
		assertEquals(64206, started.requestCode);
		return started.intent;
	}

	/** The player answers the login page: Android pauses the game, delivers the result, then resumes it. */
	private void answerLogIn(boolean logsIn) throws Exception {
		Intent login = startLogIn();
		// Android pauses the game while the login activity is in front and delivers the result
		// before onResume, so the test keeps that order.
		game.pause();
		LoginPage page = logsIn ? LoginPage.logIn(login, new JSONObject(ACCOUNT)) : LoginPage.cancel(login);
		shadowOf(game.get()).receiveResult(login, page.resultCode, page.data);
		game.resume();
		idle();
	}

	private void logIn() throws Exception {
		FacebookManager.FB_Init();
		answerLogIn(true);
	}

	@Test
	public void launcherStartsTheGameAndLogInOpensTheLoginPage() {
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		FacebookManager.FB_Init();
		assertFalse(FacebookManager.FB_IsLoggedIn());
		assertEquals("", FacebookManager.FB_GetUserName());
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
		startLogIn();
	}

	@Test
	public void initReopensASavedLoginWithoutTheLoginPage() throws Exception {
		logIn();
		answerNetwork();
		// Only the SDK's token cache survives this teardown and startGame, so FB_Init must reopen
		// the session from it.
		game.pause().stop().destroy();
		startGame();
		FacebookManager.FB_Init();
		idle();
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
		assertTrue(FacebookManager.FB_IsLoggedIn());
		answerNetwork();
		assertEquals("Ann", FacebookManager.FB_GetUserName());
	}

	@Test
	public void cancelledLogInStaysLoggedOutAndLogInThenTurnsLoggedIn() throws Exception {
		FacebookManager.FB_Init();
		answerLogIn(false);
		assertFalse(FacebookManager.FB_IsLoggedIn());
		answerLogIn(true);
		assertTrue(FacebookManager.FB_IsLoggedIn());
	}

	@Test
	public void playerComesFromGraphAndLoadingLastsWhileRequestsRun() throws Exception {
		logIn();
		// Loading is already true right after the login, because the Graph requests are still in
		// the queue unanswered.
		assertTrue(FacebookManager.FB_IsLoadingData());
		answerNetwork();
		assertFalse(FacebookManager.FB_IsLoadingData());
		assertEquals("Ann", FacebookManager.FB_GetUserName());
		assertEquals("7", FacebookManager.FB_GetUserFBID());
	}

	@Test
	public void friendsAreIdsEachFollowedByACommaOnceLoaded() throws Exception {
		logIn();
		assertEquals("", FacebookManager.FB_GetFriends());
		answerNetwork();
		// Every id is followed by a comma, the last one too, so two friends give "12,34,".
		assertEquals("12,34,", FacebookManager.FB_GetFriends());
	}

	@Test
	public void logInIsIgnoredWhileLoading() throws Exception {
		logIn();
		FacebookManager.FB_LogIn();
		// logIn already took its own login start, so null here means FB_LogIn started nothing.
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
	}

	@Test
	public void logOutClearsThePlayerAndALaterLogInFetchesFriendsAgain() throws Exception {
		logIn();
		answerNetwork();
		FacebookManager.FB_LogOut();
		assertFalse(FacebookManager.FB_IsLoggedIn());
		assertEquals("", FacebookManager.FB_GetFriends());
		assertEquals("", FacebookManager.FB_GetUserName());
		// The SDK's token cache keeps the login, so no login page shows this time.
		FacebookManager.FB_LogIn();
		answerNetwork();
		assertEquals("12,34,", FacebookManager.FB_GetFriends());
	}

	@Test
	public void resumeFetchesThePlayerOnlyWhenNoIdIsHeld() throws Exception {
		logIn();
		assertTrue(FacebookManager.FB_IsLoadingData());
		answerNetwork();
		// With the player's id already held, the resume starts no new fetch, so loading stays
		// false.
		game.pause().resume();
		assertFalse(FacebookManager.FB_IsLoadingData());
	}

	@Test
	public void sessionOutlivesTheActivityBeingRecreated() throws Exception {
		logIn();
		answerNetwork();
		// recreate rebuilds the activity without startGame, so FacebookManager's statics and the
		// SDK's session carry over.
		game.recreate();
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(FacebookManager.FB_IsLoggedIn());
		assertEquals("Ann", FacebookManager.FB_GetUserName());
	}

	@Test
	public void refusedTokenLeavesThePlayerEmptyAndStopsLoading() throws Exception {
		Bundle token = new Bundle();
		// GraphServer never issued this token, so every Graph request gets the OAuth error;
		// loading must still end, with the player left empty.
		TokenCachingStrategy.putToken(token, "not-issued-by-the-login-page");
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600_000));
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		startGame();
		FacebookManager.FB_Init();
		idle();
		assertTrue(FacebookManager.FB_IsLoadingData());
		answerNetwork();
		assertEquals("", FacebookManager.FB_GetUserName());
		assertEquals("", FacebookManager.FB_GetUserFBID());
		assertFalse(FacebookManager.FB_IsLoadingData());
	}

	@Test
	public void failureInsideTheSdksActivityResultIsLoggedNotThrown() throws Exception {
		FacebookManager.FB_Init();
		Intent login = startLogIn();
		// The SDK casts this extra to its own result class.
		Intent wrongResult = new Intent().putExtra("com.facebook.LoginActivity:Result", "not a result");
		// The mismatched extra must end in an error logged under the tag CSFacebook, not in an
		// exception escaping onActivityResult.
		shadowOf(game.get()).receiveResult(login, android.app.Activity.RESULT_OK, wrongResult);
		assertTrue(ShadowLog.getLogsForTag("CSFacebook").stream().anyMatch(log -> log.type == Log.ERROR));
	}
}
