/*
 * Converts a JSON object string into Facebook dialog parameters held in a Bundle, using three
 * variants that differ in which keys they keep and which they require. Each variant reads every
 * key, skips keys absent from PARAMS_KEY_TBL, keeps version only for checking, wraps privacy as a
 * JSON object, and returns 0 or -5. On -5 the Bundle may already hold some entries. isPhotoMode
 * separately classifies a JSON string by its key names.
 */
package com.norratro.androidndk.facebook;

import android.os.Bundle;

import com.norratro.utils.android.RuntimeLog;

import java.util.Iterator;

import org.json.JSONObject;

public class FacebookUtils {
	
	/**
	 * Whitelist of accepted JSON keys; any other key is skipped without an error.
	 */
	private static final String[] PARAMS_KEY_TBL = {
		"version",
		"privacy",
		"message",
		"link",
		"name",
		"caption",
		"picture",
		"description",
	};
	/**
	 * Validates a post: version must be the string "1", and message or link must be present, with
	 * each one that is present non-empty. Without a link, name, caption and description are
	 * dropped; e.g. {"version":"1","message":"hi","name":"n"} leaves only message in the Bundle
	 * and returns 0.
	 */
	public static int createParameterBundle( final Bundle params, String json ) {
		
		String version = null;

		try {
			JSONObject jsonObj = new JSONObject( json );
			
			Iterator<String> iter = jsonObj.keys();
		
			while( iter.hasNext() ) {
				String		key = iter.next();
				String value = jsonObj.getString( key );
	
				boolean	check	= false;
				for ( String str : PARAMS_KEY_TBL ) {
					if ( str.equals( key )) {
						check	= true;
						break;
					}
				}
				
				if ( check == false ) {
		        	continue;
				}

				if ( key.equals( "version" )) {
					version	= value;
				} else if ( key.equals( "privacy" ) ) {
					// A privacy value v is stored as the string {"value":"v"}.
					JSONObject privacyObj = new JSONObject();
					privacyObj.put( "value",  value );
					params.putString( "privacy", privacyObj.toString());
				} else {
		        	params.putString( key, value );
				}
			}
		}
		catch ( Exception e ) {
			RuntimeLog.e( "setActivityBundle error:"+e );
			return -5;
		}

		if ( version == null || version.equals( "1") == false ) {
			RuntimeLog.e( "setActivityBundle not version key error" );
			return -5;
		}

		if ( (params.containsKey( "message") == false) && (params.containsKey( "link") == false) ) {
			RuntimeLog.e( "setActivityBundle not mandatory key error" );
			return -5;
		}
		if ( (params.containsKey( "message") == true) && (params.getString("message").length() <= 0 )) {
			return -5;
		}
		if ( (params.containsKey( "link") == true) && (params.getString("link").length() <= 0 )) {
			return -5;
		}
		
		if ( params.containsKey( "link" ) == false ) {
			params.remove( "name" );
			params.remove( "caption" );
			params.remove( "description" );
		}

		return 0;
	}

	/**
	 * Keeps only privacy and picture. message is read but not stored, and link, name, caption and
	 * description are ignored. The only required key is version, with the value "1".
	 */
	public static int createParameterBundlePhoto( final Bundle params, String json ) {

		try {
			JSONObject jsonObj = new JSONObject( json );
			
			String version = null;

			Iterator<String> iter = jsonObj.keys();

			while( iter.hasNext() ) {
				String		key = iter.next();
				String value = jsonObj.getString( key );
	
				boolean	check	= false;
				for ( String str : PARAMS_KEY_TBL ) {
					if ( str.equals( key )) {
						check	= true;
						break;
					}
				}
				
				if ( check == false ) {
		        	continue;
				}

				if ( key.equals( "version" )) {
					version	= value;
				} else if ( key.equals( "privacy" ) ) {
					JSONObject privacyObj = new JSONObject();
					privacyObj.put( "value",  value );
					params.putString( "privacy", privacyObj.toString());
				} else if ( key.equals( "picture" ) ) {
					try{
						params.putString( "picture", value );
					}
					catch ( Exception e ) {
						RuntimeLog.e( "getImage error", e );
					}
				} else if ( key.equals( "message" ) ) {
				}
			}
			

			if ( version == null || version.equals( "1") == false ) {
				RuntimeLog.e( "setActivityBundle not version key error" );
				return -5;
			}
			
		}
		catch ( Exception e ) {
			RuntimeLog.e( "setActivityBundleV3 error:"+e );
			return -5;
		}

		return 0;
	}

	public static int createParameterBundleReport( final Bundle params, String json ) {

		String version = null;

		try {
			JSONObject jsonObj = new JSONObject( json );
			
			Iterator<String> iter = jsonObj.keys();
		
			while( iter.hasNext() ) {
				String		key = iter.next();
				String value = jsonObj.getString( key );
	
				boolean	check	= false;
				for ( String str : PARAMS_KEY_TBL ) {
					if ( str.equals( key )) {
						check	= true;
						break;
					}
				}
				
				if ( check == false ) {
		        	continue;
				}

				if ( key.equals( "version" )) {
					version	= value;
				} else if ( key.equals( "privacy" ) ) {
					JSONObject privacyObj = new JSONObject();
					privacyObj.put( "value",  value );
					params.putString( "privacy", privacyObj.toString());
				} else if ( key.equals( "picture" ) ) {
					
					// Returning inside the loop leaves entries from earlier keys in the Bundle.
					if ( value.startsWith( "http://" ) == false ) {
						return -5;
					}
					params.putString( key, value );
				} else {
					// messageパラメータはfeedには存在しない。
					if ( key.equals( "message" ) == false ) {
			        	params.putString( key, value );
					}
				}
			}
		}
		catch ( Exception e ) {
			RuntimeLog.e( "setActivityBundleV3 error:"+e );
			return -5;
		}

		if ( version == null || version.equals( "1") == false ) {
			RuntimeLog.e( "setActivityBundle not version key error" );
			return -5;
		}

		if ( (params.containsKey( "link") == true) && (params.getString("link").length() <= 0 )) {
			return -5;
		}
		
		if ( params.containsKey( "link" ) == false ) {
			params.remove( "name" );
			params.remove( "caption" );
			params.remove( "description" );
		}

		return 0;
	}
	
	/**
	 * JSONの内容が、投稿モードかフォトモードかの判定。
	 * @param json
	 * @return true : photo, false; post
	 */
	static boolean isPhotoMode( String json ) {
		// Only the key names matter: the result is true when picture is present and link is
		// absent, and unparsable JSON gives false.
		try {
			JSONObject jsonObj = new JSONObject( json );
		
			Iterator<String> iter = jsonObj.keys();
			
			boolean	isLink		= false;
			boolean	isPicture	= false;

			while( iter.hasNext() ) {
				String		key = iter.next();

				if ( key.equals( "link" ) ) {
					isLink = true;
				}

				if ( key.equals( "picture" ) ) {
					isPicture = true;
				}
			}
			
			if ( isLink == false && isPicture == true ) {
				RuntimeLog.d( "photo mode" );
				return true;
			}
		} catch ( Exception e ) {
			RuntimeLog.e( "isPhotoMode error:"+e );
			return false;
		}

		return false;	// default feed mode.
	}

}
