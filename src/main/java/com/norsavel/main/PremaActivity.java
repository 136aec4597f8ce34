package com.norsavel.main;

import com.taltaza.library.MainActivity;

/**
 * PremaActivity is basic activity you can inherit your project form it and you
 * can edit its configuration form PremaApplication class as well.
 **/

public class PremaActivity extends MainActivity {
	/**
	 * Log tag taken from the class name.
	 */
	private static String TAG = PremaActivity.class.getSimpleName();

}
