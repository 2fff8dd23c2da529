/*
 * Forwards each lifecycle callback to the static FacebookManager method of the same name, always
 * after the Activity superclass has handled it. Only onCreate hands over the activity itself and
 * its saved-state bundle; every later call passes no activity.
 */
package com.GalvaFen.ColorSheep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's launcher activity: hands its lifecycle to FacebookManager.
 */
public class MainActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		FacebookManager.Init(this, savedInstanceState);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		FacebookManager.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		FacebookManager.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		FacebookManager.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The login page's answer arrives here, under request code 64206 in the tests, so this
		// forwarding is how a login result reaches FacebookManager.
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		FacebookManager.onSaveInstanceState(outState);
	}
}
