/*
 * Wraps a Facebook SDK session behind static methods, keeping the login flag, the user's name and
 * ID, and a comma-joined string of friend IDs in static fields. Init must run first, because every
 * login call and lifecycle forwarder uses the activity and UiLifecycleHelper it stores. Every
 * session change comes through statusCallback into onSessionStateChange, which sets loggedIn and,
 * on the change from logged out to logged in, starts the me request. That request's callback then
 * starts the friends request. The getters return an empty string until their data is loaded, and
 * FB_GetFriends also does while FB_IsLoadingData reports pending work.
 */
package com.GalvaFen.ColorSheep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FacebookManager 
{	
	public static FacebookManager instance = null;
	
	private static UiLifecycleHelper uiHelper;
	private static Activity initializingActivity;
	private static String userName = "";
	private static String userID = "";
	private static String friendIDs = "";
	private static boolean loggedIn = false;
	/**
	 * Each flag is set when an async step starts and cleared in that step's callback, and
	 * FB_IsLoadingData reads them together.
	 */
	private static boolean isMeRequesting = false;
	private static boolean isFriendsRequesting = false;
	private static boolean isOpeningSession = false;

	/**
	 * Shared by the helper, openActiveSession and openForRead, so every state change is handled by
	 * onSessionStateChange.
	 */
	private static Session.StatusCallback statusCallback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Without this call uiHelper is null, and the lifecycle forwarders throw a
	 * NullPointerException.
	 */
	public static void Init(Activity startingActivity, Bundle savedInstanceState)
	{
		initializingActivity = startingActivity;
		uiHelper = new UiLifecycleHelper(initializingActivity, statusCallback);
		uiHelper.onCreate(savedInstanceState);
	
		Log.i("CSFacebook","UiLifecycleHelper Created");
	}
	
	public static void FB_Init()
	{
		Log.i("CSFacebook","FB Init");
		
		Session session = Session.getActiveSession();
		// Only when no active session exists, with the login UI turned off.
		if (session == null) 
		{
			Session.openActiveSession(initializingActivity, false, statusCallback);
		} 
	}
	
	public static void FB_LogIn()
	{
		// FB_IsLoadingData is false whenever loggedIn is false, so this only blocks logins made
		// while logged in with work pending.
		if (!FB_IsLoadingData())
		{
			Log.i("CSFacebook","FB_LogIn");
			
			Session session = Session.getActiveSession();
			if (session != null) 
			{

				// A session that is neither opened nor closed is opened for reading with an empty
				// permission list, and a closed one is replaced by a new active session with the
				// login UI allowed. isOpeningSession stops a second openForRead until a callback
				// reports a state other than OPENING.
				if (!session.isOpened() && !session.isClosed() && !isOpeningSession) {
					isOpeningSession = true;
					session.openForRead(new Session.OpenRequest(initializingActivity).setPermissions(new ArrayList<String>())
							.setCallback(statusCallback));
				} else if (session.isClosed())
				{
					Session.openActiveSession(initializingActivity, true, statusCallback);
				}

			} else 
			{
				Session.openActiveSession(initializingActivity, true, statusCallback);
			}  
		}  
	}

	public static void FB_LogOut()
	{
		Log.i("CSFacebook","FB_LogOut");
		Session session = Session.getActiveSession();
		  if (session != null && session.isOpened()) 
		  {
			  session.close();
		  }
		// Cleared here at once rather than in the callback, and userName and userID are left as
		// they were.
		loggedIn = false;
		friendIDs = "";
	}
	
	public static boolean FB_IsLoggedIn()
	{
		return loggedIn;	
	}
	
	public static boolean FB_IsLoadingData()
	{
		// For example, with loggedIn false and isMeRequesting true, this returns false.
		return loggedIn && (isOpeningSession || isMeRequesting || isFriendsRequesting);
	}
	
	public static String FB_GetUserName()
	{
		String unityMessageString = "";
		Session session = Session.getActiveSession();
		if (loggedIn && session != null && !session.isClosed())
		{
			Log.i("CSFacebook","FB_GetUserName: " + userName);
			unityMessageString = userName;
		}
		
		return unityMessageString;	
	}
	
	public static String FB_GetUserFBID()
	{
		String unityMessageString = "";
		Session session = Session.getActiveSession();
		if (loggedIn && session != null && !isMeRequesting)
		{
			unityMessageString = userID;
		}
		
		return unityMessageString;	
	}
	
	public static String FB_GetFriends()
	{
		String unityMessageString = "";
		Session session = Session.getActiveSession();
		if (loggedIn && session != null && !FB_IsLoadingData())
		{
			unityMessageString = friendIDs;
			
		}
		
		return unityMessageString;	
	}
	
	private static void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
		Log.i("CSFacebook","onSessionStateChange: " + state);
		
	    if (exception != null)
	    {
	    	
	    	Log.i("CSFacebook","onSessionStateChange: " + exception.getMessage());
	    } else 
	    {
	    	// Saved before the update so the check below can spot the change from logged out to
	    	// logged in.
	    	boolean wasLoggedIn = loggedIn;
	    	
	    	if (state.isOpened())
	    	{
	    		loggedIn = true;	    		
	        } else if (state.isClosed()) 
	        {
	        	loggedIn = false;
	        	friendIDs = "";
	        }
	    	
	    	// Any state but OPENING ends the opening phase, so FB_LogIn may open again.
	    	if (state != SessionState.OPENING)
	    	{
	    		isOpeningSession = false;
	    	}
	    	
	    	if (session != null && session.isOpened())
	    	{
	    		
	    		// Fetch user data only on the transition to logged in
	    		if (!wasLoggedIn && loggedIn)
	    		{
   					makeMeRequest(session);
	    		} 
	    		
	    	}
	    }
	}
	
	private static void makeMeRequest(final Session session) 
	{
		if (!FB_IsLoadingData())
		{
			isMeRequesting = true;
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() 
					{
						@Override
						public void onCompleted(GraphUser user, Response response) 
						{
							// A reply for a session that is no longer the active one is dropped.
							if (session == Session.getActiveSession()) 
							{
								if (user != null) 
								{
									userName = user.getName();
									userID =  user.getId();
									Log.i("CSFacebook","makeMeRequest: " + userName + ", userID: " + userID);
									
									makeFriendsRequest(session);
								}
							}
							response.getError();
							// Cleared whatever the outcome, so a failed request does not block
							// later ones.
							isMeRequesting = false;
						}
					});
			request.executeAsync();
		}
	}

	private static void makeFriendsRequest(final Session session) 
	{
		// Runs only while friendIDs is empty, which it is again after a logout or closed state.
		if (!isFriendsRequesting && loggedIn && friendIDs == "")
		{
			isFriendsRequesting = true;
			Request request = Request.newMyFriendsRequest(session,
					new Request.GraphUserListCallback() 
					{
						@Override
						public void onCompleted(List<GraphUser> users, Response response) 
						{
							if (session == Session.getActiveSession()) 
							{
								// An empty or null list keeps the previous value.
								if (users != null && users.size() > 0) 
								{
									friendIDs = "";
									for (GraphUser user : users){
										// IDs 11 and 22 give "11,22," with a trailing comma.
										friendIDs = friendIDs + user.getId() + ",";
									}

									Log.i("CSFacebook","makeMyFriendsRequest: \"" + friendIDs + "\"");
								}
							}
							response.getError();
							isFriendsRequesting = false;
						}

					});
			request.executeAsync();
		}

	}
	
	public static void onResume() 
	{
		uiHelper.onResume();
	
		Session session = Session.getActiveSession();
		// Retries the user fetch after a resume when a session is open but no user ID has arrived
		// yet.
		if (session != null && session.isOpened() && userID == "") 
		{
			makeMeRequest(session);
		}
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try 
		{
			// Any exception from the helper is logged, not rethrown.
			uiHelper.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) 
		{
			Log.e("CSFacebook", ex.getMessage());
		}
	}
	public static void onPause() 
	{
		uiHelper.onPause();
	}
	public static void onDestroy() 
	{
		uiHelper.onDestroy();
	}
	public static void onSaveInstanceState(Bundle outState) 
	{
		uiHelper.onSaveInstanceState(outState);
	}
}
