/*
 * Wraps the Facebook Android SDK session and Graph API behind static methods that a host Activity
 * drives: init sets up or restores the active Session, signIn and signOut open and close it, and
 * the remaining methods post, share or fetch data. All state is static and shared, and appContext
 * must hold an Activity before any method that casts it is called; the host must also forward
 * onActivityResult so login and permission screens can finish. Most network calls run in an
 * AsyncTask that shows a ProgressDialog, calls executeAndWait in the background and passes the
 * Response to parseServerResponse, which reports to the AuthListener or shows a toast. A
 * publishing call made without publish_actions stores a PendingAction plus its arguments and asks
 * for that permission; sessionStatusCallback then routes the session change to
 * onSessionStateChange, which replays the stored call. Dialog-based sharing shows a WebDialog
 * instead, and its result goes through parseShowServerResult.
 */
package com.prinotra.android.BestieCam.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PhotoFile;
import com.prinotra.android.BestieCam.libapi.PrefSave;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the object returned by getInstance carries no state of its own and
 * all callers share the same session flags, pending action and cached friend list.
 */
public class FbMgr {
	/**
	 * Created lazily by getInstance with no locking; it is only a handle, since every field it
	 * could reach is static.
	 */
	private static FbMgr instance = null;

	/**
	 * The single queued publishing call waiting for publish_actions. Only one fits in
	 * pendingAction, so a second call made before the grant arrives replaces the first.
	 */
	private enum PendingAction {
		PENDING_NONE,
		PENDING_POST_WALL,
		PENDING_POST_FRIEND_WALL,
		PENDING_POST_PHOTO_WALL,
		PENDING_POST_OPENGRAPH,
		PENDING_UPDATE_SCORE,
		PENDING_DELETE_SCORE
	}
	
	/**
	 * Interface for application to implement callback
	 */

	public interface AuthListener {
		/**
		 * Receives the name stored in preferences, whether it comes from startAuthorization when
		 * already signed in, from the getMeInfo response, or from loadMeInfo.
		 */
		public void onUserName(String username);
		/**
		 * isPost is true for postToWall and shareOnWall results, and false for friend-wall and
		 * photo posts.
		 */
		public void onResult(boolean isPost, String message);
		/**
		 * Called only when an authorization attempt ends in CLOSED or CLOSED_LOGIN_FAILED.
		 */
		public void onError(String message);
	}
	
    /**
     * Cast to Activity by signIn, signOut, the share methods, showToast and the permission
     * requests, so it must be the host Activity, not an application context; ProgressDialog also
     * needs an Activity context.
     */
    private static Context appContext = null;
    private static String appId = null;
    /**
     * Chooses SSO_WITH_FALLBACK when true and SUPPRESS_SSO when false, for both login in signIn
     * and publish requests in requestPublishPermission.
     */
    public static boolean useSsoLogin = true;
	private static AuthListener authListener;
    
    /**
     * Only states whose action is not PENDING_NONE and whose session state is OPENED_TOKEN_UPDATED
     * cause handlePendingAction to run; an exception in the session callback resets it to
     * PENDING_NONE.
     */
    private static PendingAction pendingAction = PendingAction.PENDING_NONE;
    /**
     * Filled by loadFriendList only after a full successful parse; init resets it to null so a new
     * session does not reuse the previous user's friends.
     */
    private static List<PhotoFile> friendList = null;
    private static Dialog loginDialog = null;
    private static ProgressDialog loadingDialog = null; 

	/**
	 * Arguments saved for the pending replay. Only the fields used by the current pendingAction
	 * matter, and pendingMessage is shared by the wall, friend-wall and photo actions.
	 */
	private static String pendingMessage;
	private static String pendingLink;
	private static String pendingFriendId;
	private static String pendingPhotoPath;
	private static int pendingScore;
	private static String pendingNamespace;
	private static String pendingOgAction;
	private static String pendingOgValue;
	private static String pendingOgKey;
	
	/**
	 * Passed to every NewPermissionsRequest for publishing; hasPublishPermission checks for the
	 * same single permission name.
	 */
	private static final List<String> publishPermissions = Arrays.asList("publish_actions"); 
	private static final List<String> publishStreamPermissions = Arrays.asList("publish_stream");
	
	/**
	 * These three flags tell onSessionStateChange which flow caused a state change; they are
	 * checked in the order authorizing, loggingOut, requestingPermission, and only when all are
	 * false can a pending action be replayed.
	 */
	private static boolean authorizing = false;
	private static boolean loggingOut = false;
	private static boolean requestingPermission = false;

	/**
	 * One shared callback instance, registered with sessions created in init and signIn and with
	 * open requests, so every session change reaches onSessionStateChange.
	 */
	static private Session.StatusCallback sessionStatusCallback =
		new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		};

	/**
	 * Lazy creation without synchronization; since the class keeps no instance state, two racing
	 * calls would only create two empty handles.
	 */
	public static FbMgr getInstance() {
		if (instance == null) instance = new FbMgr();
		return instance;
	}

	public static void setContext(Context context) {
		appContext = context;
	}
	
	public static void setAuthListener(AuthListener listener) {
		authListener = listener;
	}

    /**
     * Stores the context and SSO choice, then builds a Session only if none is active yet, so
     * calling init again keeps an existing session and only refreshes appContext, useSsoLogin,
     * friendList and appId.
     */
    public static void init(Context context, boolean loginSSO) {
    	Log.d("FbMgr", "## Init ...");
    	
    	appContext = context;
    	useSsoLogin = loginSSO;
    	
    	friendList = null;
		Session session = Session.getActiveSession();
		if (session == null) {
			Log.d("FbMgr", "Create new Session...");
			session = new Session.Builder(appContext).build();
			session.addCallback(sessionStatusCallback);
			SessionState state = session.getState();
			// CREATED_TOKEN_LOADED means the SDK found a saved token, so the session is opened at
			// once from that token and the user is signed in without a login screen.
			if (state == SessionState.CREATED_TOKEN_LOADED) {
				Log.d("FbMgr", "CREATED_TOKEN_LOADED");
				session.open(AccessToken.createFromExistingAccessToken(session.getAccessToken(), session.getExpirationDate(), null, null, session.getPermissions()), sessionStatusCallback);
			}
			Session.setActiveSession(session);
		}
		// Read from whichever session is active, so appId follows the session's configured
		// application id and is used later as the app_id parameter and as the fallback in
		// getAppScores.
		appId = session.getApplicationId();
	}
	
	/**
	 * Must be forwarded from the host Activity's onActivityResult; the SDK uses it to finish SSO
	 * login and permission requests, which then reach sessionStatusCallback. Any exception, such
	 * as a missing session or a non-Activity context, is only printed.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FbMgr", "onActivityResult");
		try {
			Session session = Session.getActiveSession();
			Activity activity =  (Activity) appContext;
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Reads the token from the active session on each call, so it reflects any refresh made after
	 * a permission grant.
	 */
	public static String getAccessToken() {
		Session session = Session.getActiveSession();	
        return session.getAccessToken();
	}
	
	/**
	 * Returns the name last saved to preferences, not a live value; it stays stale until getMeInfo
	 * or loadMeInfo saves a new one.
	 */
	public static String getUserName() {
		return PrefSave.getFacebookName();
	}
	
	/**
	 * When a session is already open, the listener gets the saved name right away and no network
	 * call is made; otherwise signIn starts login and the name arrives later through getMeInfo.
	 */
	public static void startAuthorization() {
		if (isSignedIn()) {
			if (authListener != null) {
				authListener.onUserName(getUserName());
			}
		}
		else {
			signIn();
		}
	}
	
	/**
	 * Runs on the UI thread because the open request may show login UI. Setting authorizing before
	 * opening makes the resulting state change go to the authorization branch of
	 * onSessionStateChange, which calls getMeInfo on success.
	 */
	public static void signIn() {
		Log.d("FbMgr", "## signIn ...");

	    Activity activity =  (Activity) appContext;
	    activity.runOnUiThread(new Runnable() {
             public void run() {
           	  try {
           		// Read permissions asked for at login, given as a comma list and split into the
           		// list that OpenRequest expects.
           		String[] permissions = "user_photos,friends_photos".split(",");
           		List<String> permissionList = Arrays.asList(permissions); 

    			Session session = Session.getActiveSession();
    			if (session == null) {
    				session = new Session.Builder(appContext).build();
    				appId = session.getApplicationId();
    				Session.setActiveSession(session);
    			}

    			Log.d("FbMgr","session.state = " + session.getState());
    			authorizing =  true;
    			// A session that is already opened or closed cannot be opened again, so a fresh
    			// one is built, given the shared callback and made active before the open request.
    			if (session.isOpened() || session.isClosed()) {
    				Log.d("FbMgr","FBMgr: re-create a Session");
    				session = new Session.Builder(appContext).build();
    				session.addCallback(sessionStatusCallback);
    				Session.setActiveSession(session);
    			}
    			
    			if (!session.isOpened() && !session.isClosed()) {
    				Log.d("FbMgr","FBMgr: permissions");
    				Session.OpenRequest openRequest = new Session.OpenRequest((Activity) appContext);
    	    		// The SSO choice made in init decides whether a native app login may be tried
    	    		// before the web login.
    	    		if (useSsoLogin)
    	    			openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
    	    		else
    	    			openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    				Log.d("FbMgr","FBMgr: statusCallback");
    				openRequest.setCallback(sessionStatusCallback);
    				openRequest.setPermissions(permissionList);
    				session.openForRead(openRequest);
    			}
    			else {
    				boolean allowLoginUI = true;
    				Session.openActiveSession((Activity) appContext, allowLoginUI, sessionStatusCallback);
    			}
           	  }
           	  catch (Exception e) {
           		  e.printStackTrace();
           	  }
              }
         });

	}
	
	/**
	 * Sets loggingOut before closing so the CLOSED state change is handled by the logout branch
	 * and shows the logout toast.
	 */
	public static void signOut() {
		Log.d("FbMgr","## signOut ...");

	    Activity activity =  (Activity) appContext;
	    activity.runOnUiThread(new Runnable() {
             public void run() {
         		loggingOut = true;
         		Session session = Session.getActiveSession();
        		// An already closed session produces no new CLOSED change, so the flag is reset
        		// here or later callbacks would keep going to the logout branch.
        		if (!session.isClosed()) session.closeAndClearTokenInformation();
        		else loggingOut = false;
              }
         });
	}
	
	/**
	 * False when there is no active session; otherwise true only while the session is opened, so a
	 * session that is only created or has a loaded token counts as signed out.
	 */
	public static boolean isSignedIn() {
		Log.d("FbMgr","## isSignedIn() ...");
         if (Session.getActiveSession() == null) return false;
         return Session.getActiveSession().isOpened();
	}
	
	/**
	 * The tag picks how a successful response is handled. It is matched with startsWith, so
	 * "getFriendListAsync" from getFriendListBG takes the getFriendList branch, while tags such as
	 * getUserData, getUserScore, updateScore or postOpenGraphAction match no branch and their data
	 * is only logged.
	 */
	public static void parseServerResponse(Response response, String tag) {
        Log.d("FbMgr", "## parseServerResponse ... " + response );
		try {
            // A transport or Graph error reported by the SDK is shown as a toast and no listener
            // is called.
            if (response.getError() != null) {
            	showToast("Facebook Error! " + response.getError().getErrorMessage());
            }
            else {
            	// getGraphObject can be absent on some replies; the resulting exception, like any
            	// missing JSON key below, ends in the generic "Network or Facebook Error!" toast.
            	JSONObject object = response.getGraphObject().getInnerJSONObject();
            	Log.d("FbMgr", "Response data: " + object.toString(0));
                // An "error" key inside the returned body is treated as a failure even though the
                // SDK reported no error.
                if (object.has("error")) {
                    showToast("Facebook Error! " + object.getString("error"));
                    return;
                }
                // Only these three tags produce an onResult callback; the first reports isPost
                // true, the friend-wall and photo posts report false.
                if (tag.startsWith("postToWall")) {
                	if (authListener != null) authListener.onResult(true, "Posted Successfully");
                }
                else
                if (tag.startsWith("postToFriendWall")) {
                	if (authListener != null) authListener.onResult(false, "Invited Successfully");
                }
                else
                if (tag.startsWith("postPhotoToWall")) {
                	if (authListener != null) authListener.onResult(false, "Photo Posted Successfully");
                }
                else
                if (tag.startsWith("getFriendList")) {
                	// Friend rows are only logged here; the PhotoFile cache is filled by
                	// loadFriendList, not by this branch.
                	JSONArray arr = object.getJSONArray("data"); 
                	for (int i = 0; i < arr.length(); i++) {
                		JSONObject jo = arr.getJSONObject(i);
                		Log.d("FbMgr", "-Friend uid: " + jo.getString("uid"));
                		Log.d("FbMgr", " name: " + jo.getString("name"));
                		Log.d("FbMgr", " pic_square: " + jo.getString("pic_square"));
                	}
                }
                // Checked as a separate if, not as part of the chain above. It expects
                // picture.data.url, which the "picture" field asked for in getMeInfo supplies,
                // saves id, picture URL and name, then gives the saved name to the listener.
                if (tag.startsWith("getMeInfo")) {
                	String id = object.getString("id");
                	String name = object.getString("name");
                	JSONObject jData = object.getJSONObject("picture").getJSONObject("data");
                	String url = jData.getString("url");
                	PrefSave.saveFacebookSession(id, url, name);
                	if (authListener != null) authListener.onUserName(getUserName());
                }
            }
		}
		catch (Exception e) {
			showToast("Network or Facebook Error!");
			e.printStackTrace();
		}
	}
	
	/**
	 * This handles the result of the web share dialogs. A cancelled operation, or an empty result
	 * bundle, is shown as a user cancel. A result with error_code is only logged, and the user
	 * sees nothing.
	 */
	public static void parseShowServerResult(Bundle values, FacebookException error, String action) {
        Log.d("FbMgr", "## parseShowServerResult ...");
		if (error != null) {
	        if (error instanceof FacebookOperationCanceledException) {
	            showToast("User Cancelled");
	        }
	        else {
	            showToast("Network or Facebook Error!");
	        }
		}
		else {
	        if (values.isEmpty()) {
	            showToast("User Cancelled");
	        }
	        else {
	            if (values.getString("error_code") != null) {
	                Log.d("FbMgr","Facebook Error : " + values.getString("error_msg"));
	            }
	            else {
	            	// Only shareOnWall and sharePhotoOnWall get success feedback; any other action
	            	// string, such as the one shareOnFriendsWall passes, ends here with nothing
	            	// shown.
	            	if (action.equals("shareOnWall")) {
						if (authListener != null) authListener.onResult(true, "Shared Successfully");
	            	}
	            	else
	            	if (action.equals("sharePhotoOnWall")) {
			            showToast("Photo shared successfully");
	            	}
	            }
	        }
		}
	}
	
	/**
	 * Opens a feed WebDialog on the UI thread with "to" set to uids, so the user confirms the post
	 * in the dialog; no publish permission is needed or checked.
	 */
	public static void shareOnFriendsWall(final String uids, final String msg, final String shareLink) {
		Log.d("FbMgr", "postToFriendsWallDlg uids = " + uids);
	    Activity activity =  (Activity) appContext;
	    activity.runOnUiThread(new Runnable() {
	         public void run() {
	        	 try {
		        	 Session session = Session.getActiveSession();
		        	 Bundle params = new Bundle();
		        	 params.putString("app_id", appId);	        	 
		        	 params.putString("to", String.valueOf(uids));
		        	 params.putString("message", msg);
		        	 params.putString("link", shareLink);
		        	 params.putString("description", msg);
		        	 params.putString("caption", "by 리플 사진");

		        	 WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(appContext, session, params);
		        	 builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
		        		 @Override
		        		 public void onComplete(Bundle values, FacebookException error) {
		        			 parseShowServerResult(values, error, "postToFriendsWallDlg");
		        			 }
		        		 });
		        	 builder.build().show();
	        	 }
	        	 catch (Exception e) {
	        		 e.printStackTrace();
	        	 }
	          }
	     });
	}

	/**
	 * Posts to me/feed directly. Without publish_actions it saves msg and shareLink, asks for the
	 * permission and returns; the grant then leads handlePendingAction to call this method again
	 * with the saved values.
	 */
	public static void postToWall(final String msg, final String shareLink) {
		Log.d("FbMgr", "## postToWall msg = " + msg);
		
		// Checked on the caller's thread before the AsyncTask starts, because
		// requestPublishPermission can open permission UI.
		if (!hasPublishPermission()) {
			Log.d("FbMgr", "!hasPublishPermission()");
			pendingAction = PendingAction.PENDING_POST_WALL;
			pendingMessage = msg;
			pendingLink = shareLink;
			requestPublishPermission(Session.getActiveSession());
			return;
		}

		// onPreExecute and onPostExecute run on the UI thread and runRequest in the background, so
		// the dialog is shown and hidden on the UI thread while executeAndWait blocks only the
		// worker.
		new AsyncTask<Void, Void, Response>() {
			
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }

            protected Response runRequest(Void... params) {
                try {
		        	 Session session = Session.getActiveSession();
		        	 
		        	 Bundle postParams = new Bundle();
		        	 postParams.putString("app_id", appId);
		        	 postParams.putString("link", shareLink);
		        	 postParams.putString("message", msg);
		        	 postParams.putString("caption", "by 리플 사진");

		        	 Request request = new Request(session, "me/feed", postParams, HttpMethod.POST);
                    return request.executeAndWait();
                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            // runRequest returns null only when an exception was thrown, which is shown as a
            // network error; an SDK-reported error still gives a Response and is shown by
            // parseServerResponse.
            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "postToWall");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
            
        }.execute();
	}
	
	/**
	 * Shows a feed dialog instead of posting directly, so no publish permission is needed; on
	 * success the listener receives onResult(true, "Shared Successfully") through
	 * parseShowServerResult.
	 */
	public static void shareOnWall(final String msg, final String shareLink) {
		Log.d("FbMgr", "# postToWallDlg msg = " + msg);
	    Activity activity =  (Activity) appContext;
	         activity.runOnUiThread(new Runnable() {
	             public void run() {
	            	 try {
			        	 Session session = Session.getActiveSession();
			        	 Bundle postParams = new Bundle();
			        	 postParams.putString("app_id", appId);
			        	 postParams.putString("link", shareLink);
			        	 postParams.putString("message", msg);
			        	 postParams.putString("description", msg);
		
			        	 WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(appContext, session, postParams);
			        	 builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			        		 @Override
			        		 public void onComplete(Bundle values, FacebookException error) {
			        			 parseShowServerResult(values, error, "shareOnWall");
			        			 }
			        		 });
			        	 builder.build().show();
			        	 
	            	 }
	            	 catch (Exception e) {
	            		 e.printStackTrace();
	            	 }
	             }
	         });
	}

	/**
	 * Also dialog-based and permission-free; success shows a toast instead of calling the
	 * listener.
	 */
	public static void sharePhotoOnWall(final String filePath, final String description) {
		Log.d("FbMgr", "# sharePhotoOnWall filePath = " + filePath);
	    Activity activity =  (Activity) appContext;
	         activity.runOnUiThread(new Runnable() {
	             public void run() {
	            	 try {
			        	 Session session = Session.getActiveSession();
			 			 // Decoding and JPEG encoding at quality 100 happen inside this Runnable
			 			 // on the UI thread before the dialog is built; a null bitmap throws, and
			 			 // the exception is only printed so no dialog appears.
			 			 Bitmap bi = BitmapHelper.decodeBitmapFromFile(filePath, 1);
				         ByteArrayOutputStream stream = new ByteArrayOutputStream();
				         bi.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				         byte[] byte_arr = stream.toByteArray();

			        	 Bundle postParams = new Bundle();
			        	 postParams.putString("message", description);
			        	 postParams.putByteArray("picture", byte_arr);
			        	 postParams.putString("caption", "by 리플 사진");

			        	 WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(appContext, session, postParams);
			        	 builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			        		 @Override
			        		 public void onComplete(Bundle values, FacebookException error) {
			        			 parseShowServerResult(values, error, "sharePhotoOnWall");
			        			 }
			        		 });
			        	 builder.build().show();

	            	 }
	            	 catch (Exception e) {
	            		 e.printStackTrace();
	            	 }
	             }
	         });
	}
	
	/**
	 * Same flow as postToWall, but the path is built from friendId, so an id such as "12345" posts
	 * to "12345/feed"; the pending replay uses pendingFriendId and pendingMessage.
	 */
	public static void postToFriendsWall(final String friendId, final String msg) {
		Log.d("FbMgr", "## postToFriendWall msg = " + msg);

		if (!hasPublishPermission()) {
			Log.d("FbMgr", "!hasPublishPermission()");
			pendingAction = PendingAction.PENDING_POST_FRIEND_WALL;
			pendingMessage = msg;
			pendingFriendId = friendId;
			requestPublishPermission(Session.getActiveSession());
			return;
		}

		new AsyncTask<Void, Void, Response>() {
			
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }

            protected Response runRequest(Void... params) {

            	try {
		        	 Session session = Session.getActiveSession();

		        	 Bundle postParams = new Bundle();
		        	 postParams.putString("app_id", appId);
		        	 postParams.putString("message", msg);
		        	 postParams.putString("caption", "by 리플 사진");

		        	 Request request = new Request(session, friendId + "/feed", postParams, HttpMethod.POST);
                    return request.executeAndWait();
            	}
            	catch (Exception e) {
            		e.printStackTrace();
                    return null;
            	}
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "postToFriendWall");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
        }.execute();

	}

	/**
	 * Uploads the image to me/photos. Unlike sharePhotoOnWall, decoding and compressing run in the
	 * background thread, and the call needs publish_actions, asking for it and queuing itself when
	 * missing.
	 */
	public static void postPhotoToWall(final String filePath, final String description) {
		Log.d("FbMgr", "## postPhotoToWall() msg: " + description);
		
		if (!hasPublishPermission()) {
			Log.d("FbMgr", "!hasPublishPermission()");
			pendingAction = PendingAction.PENDING_POST_PHOTO_WALL;
			pendingMessage = description;
			pendingPhotoPath = filePath;
			requestPublishPermission(Session.getActiveSession());
			return;
		}

		new AsyncTask<Void, Void, Response>() {
		    @Override
		    protected void onPreExecute() {
		    	showLoading("Sharing photo...  ");
		    }
	
		    @Override
		    protected Response doInBackground(Void... params) {
		    	return runRequest(params);
		    }
	
		    @Override
		    protected void onPostExecute(Response result) {
		        handleResponse(result);
		    }
	
		    protected Response runRequest(Void... params) {
	
		    	try {
				 	Session session = Session.getActiveSession();
				 	
				    // A file that cannot be decoded makes compress throw; the catch returns null,
				    // which handleResponse shows as a network error.
				    Bitmap bi = BitmapHelper.decodeBitmapFromFile(filePath, 1);
			        ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        bi.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			        byte[] byte_arr = stream.toByteArray();
	        	 	Bundle postParams = new Bundle();
		        	 postParams.putString("message", description);
		        	 postParams.putByteArray("picture", byte_arr);
		        	 postParams.putString("caption", "by 리플 사진");
		        	 
		        	 Request request = new Request(session, "me/photos", postParams, HttpMethod.POST);
		        	 
	                 return request.executeAndWait();
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		            return null;
		    	}
		    }
	
		    protected void handleResponse(Response response) {
		    	hideLoading();
		    	if (response != null) {
		            parseServerResponse(response, "postPhotoToWall");
		    	}
		    	else {
		            showToast("Network Or Facebook Error!");            		
		    	}
		    }
    	}.execute();
		
	}
	
	/**
	 * Here the permission check runs inside doInBackground. If the check fails, the request is
	 * started from the background thread and the action is queued, so the null result shows no
	 * error toast.
	 */
	public static void postOpenGraphAction(final String namespace, final String action, final String value, final String key) {
		Log.d("FbMgr", "## postOpenGraphAction action = " + action);

		new AsyncTask<Void, Void, Response>() {
		    @Override
		    protected void onPreExecute() {
		        showLoading("Loading...");
		    }
	
		    @Override
		    protected Response doInBackground(Void... params) {
		    	return runRequest(params);
		    }
	
		    @Override
		    protected void onPostExecute(Response result) {
		        handleResponse(result);
		    }
	
		    protected Response runRequest(Void... p) {
		    	try {
		    		if (!hasPublishPermission()) {
			    		Session session = Session.getActiveSession();
			        	Log.d("FbMgr", "requestNewPublishPermissions hasPublishPermission...");
			        	pendingAction = PendingAction.PENDING_POST_OPENGRAPH;
			        	pendingNamespace = namespace;
			        	pendingOgAction = action;
			        	pendingOgValue = value;
			        	pendingOgKey = key;
				        
			        	session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) appContext, publishPermissions));
			        	return null;
		    		}

		    		// From here on the permission is present, so the token goes in the parameters
		    		// and the key and value pair becomes the action's object property.
		    		Session session = Session.getActiveSession();
		        	String token = getAccessToken();
		        	Bundle params = new Bundle();
			        params.putString("access_token", token);
		        	params.putString(key, value);

		        	Log.d("FbMgr", "postOpenGraphAction");
		        	
		        	// Builds the action path from namespace and action; for example namespace "ns"
		        	// and action "act" give "/me/ns:act".
		        	String command = "/me/" + namespace + ":" + action;
		        	 Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.POST);
	                 return request.executeAndWait();
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		    		return null;
		    	}
		    }
	
		    protected void handleResponse(Response response) {
		    	hideLoading();
		    	if (response != null) {
		            parseServerResponse(response, "postOpenGraphAction");
		    	}
		    	else if (pendingAction != PendingAction.PENDING_POST_OPENGRAPH) {
		            showToast("Network Or Facebook Error!");            		
		    	}
		    }
		    
	  	}.execute();
		
	}
	
	/**
	 * Called by onSessionStateChange after login succeeds. It starts an async Graph request on the
	 * UI thread and needs no progress dialog; the callback hands the Response to
	 * parseServerResponse with the getMeInfo tag, which saves the profile and tells the listener.
	 */
	public static void getMeInfo() {
		Log.d("FbMgr", "## getMeInfo ..");
			
	    Activity activity =  (Activity) appContext;
	         activity.runOnUiThread(new Runnable() {
	             public void run() {
             	  try {
	             		String token = getAccessToken();
	             		Bundle params = new Bundle();
	             		params.putString("access_token", token);
	             		// These fields match what the getMeInfo branch of parseServerResponse
	             		// reads: id, name and picture.data.url.
	             		params.putString("fields", "id,name,picture");
	
	             		Request.Callback callback = new Request.Callback() {
	                         @Override
	                         public void onCompleted(Response response) {
	                             Log.d("FbMgr", "Received Response = " + response);
	                             parseServerResponse(response, "getMeInfo");
	                         }
	                     };
	
	                 	Request request = new Request( Session.getActiveSession(), "me", params, HttpMethod.GET, callback);
	                 	request.executeAsync();
                	  }
                	  catch (Exception e) {
                		  e.printStackTrace();
                	  }
                 }
	         });
	}

	/**
	 * Blocking variant of getMeInfo that runs on a worker thread and saves id, username and name
	 * instead of the picture URL.
	 */
	public static void loadMeInfo() {
		Log.d("FbMgr", "## loadMeInfo ..");
			
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
		    protected void onPreExecute() {
		        showLoading("Loading...");
		    }
	
		    @Override
		    protected Boolean doInBackground(Void... params) {
		    	return runRequest(params);
		    }
	
		    @Override
		    protected void onPostExecute(Boolean result) {
		        handleResult(result);
		    }
	
		    protected Boolean runRequest(Void... p) {
		    	try {
		    		String token = getAccessToken();
		        	Bundle params = new Bundle();
		        	params.putString("access_token", token);
		        	params.putString("fields", "id,name,username,picture");
		
		        	Request request = new Request(Session.getActiveSession(), "me", params, HttpMethod.GET);
		            Response response = request.executeAndWait();
		            
		            // showToast posts to the UI thread, so it can be called from here inside
		            // doInBackground.
		            if (response.getError() != null) {
		            	showToast("Facebook Error! " + response.getError().getErrorMessage());
		            }
		            else {
		            	JSONObject object = response.getGraphObject().getInnerJSONObject();
		            	Log.d("FbMgr", "Response data: " + object.toString(0));
	                	String id = object.getString("id");
	                	String username = object.getString("username");
	                	String name = object.getString("name");
	                	PrefSave.saveFacebookSession(id, username, name);
		            }
		            // True is returned whether or not the SDK reported an error, and null only on
		            // an exception; handleResult ignores the value either way.
		            return true;
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		            return null;
		    	}
		    }
	
		    protected void handleResult(Boolean result) {
		    	hideLoading();
                // The listener always gets the stored name, so after a failed load it receives the
                // previously saved name, or whatever PrefSave returns when nothing was saved.
                if (authListener != null) authListener.onUserName(getUserName());
		    }
	  	}.execute();
	}

	/**
	 * Returns the cached list when it is non-empty; otherwise it starts a full background load and
	 * returns null at once, so a caller must call again after the load finishes to get the list.
	 * An empty result from the server is treated as not cached and loads again on every call.
	 */
	public static List<PhotoFile> getFriendList() {
		if (friendList != null && friendList.size() != 0)
			return friendList;
		loadFriendList(0, 0);
		return null;
	}

	/**
	 * Fills friendList by FQL in the background with no dialog and no listener call; a failure
	 * only prints the exception and leaves the earlier cache in place.
	 */
	public static void loadFriendList(final int offset, final int limit) {
		Log.d("FbMgr", "## loadFriends ..."); 
		
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
		    protected void onPreExecute() {
		    }
	
		    @Override
		    protected Boolean doInBackground(Void... params) {
		    	return runRequest(params);
		    }
	
		    @Override
		    protected void onPostExecute(Boolean result) {
		    	handleResult(result);
		    }
		    
		    protected Boolean runRequest(Void... p) {
		    	try {
		    		String token = getAccessToken();
		        	Bundle params = new Bundle();
		        	params.putString("access_token", token);
		        	String query;
		        	// A positive limit pages the query, so offset 40 and limit 20 add "LIMIT 20
		        	// OFFSET 40"; limit 0 or less asks for every friend and ignores offset.
		        	if (limit > 0) {
		        		query = "SELECT uid,name,sex,pic_square,username,first_name,last_name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) LIMIT " + limit + " OFFSET " + offset;
		        	}
		        	else {
		        		query = "SELECT uid,name,sex,pic_square,username,first_name,last_name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		        	}
		        	params.putString("q", query);
		
		        	Request request = new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET);
		            JSONObject jo = request.executeAndWait().getGraphObject().getInnerJSONObject();
		            Log.d("FbMgr", "Response data: " + jo.toString(0));
		            // The cache is replaced only once the whole response is parsed, so a caller never
		            // sees a partial list; a failure part-way keeps the old cache.
		            List<PhotoFile> list = new ArrayList<PhotoFile>();
		        	JSONArray data = jo.getJSONArray("data");
		        	for (int i = 0; i < data.length(); i++) {
		        		JSONObject joo = data.getJSONObject(i);
		        		PhotoFile pf = new PhotoFile();
		        		pf.id = joo.getString("uid");
		        		pf.name = joo.getString("name");
		        		pf.thumbUrl = joo.getString("pic_square");
		                Log.d("FbMgr", "User: " + pf.id + ". Name: " + pf.name);
		        		list.add(pf);
		            }
		            friendList = list;
		            return true;
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		            return false;
		    	}
		    }

		    protected void handleResult(Boolean result) {
		    }
	  	}.execute();
	}


	
	/**
	 * Async FQL friend query whose rows only go to parseServerResponse, which logs them under the
	 * getFriendList branch; nothing is cached.
	 */
	public static void getFriendListBG(final int isAppUser, final int offset, final int limit) {
		Log.d("FbMgr", "## getFriendListLimit ...");
		
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }
            
            protected Response runRequest(Void... p) {
                try {

                	String token = getAccessToken();
                	Bundle params = new Bundle();
                	params.putString("access_token", token);

                	String query = "SELECT uid,name,sex,pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
                	// A negative isAppUser leaves out the filter; 0 or 1 adds "AND is_app_user =
                	// 0" or "= 1".
                	if (isAppUser >= 0) {
                	    query = "SELECT uid,name,sex,pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = " + isAppUser;
                	}
                	// Added after the optional filter, so isAppUser 1, offset 0 and limit 10 end
                	// in "AND is_app_user = 1 LIMIT 10 OFFSET 0".
                	if (limit > 0) {
                		query += " LIMIT " + limit + " OFFSET " + offset;
                	}

                	params.putString("q", query);

                	Request request = new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET);
                    return request.executeAndWait();

                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "getFriendListAsync");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
            
        }.execute();
	}
	

	/**
	 * An empty Graph path with an "ids" parameter fetches several objects in one request;
	 * personIDs is passed as given, and the reply is only logged because parseServerResponse has
	 * no getUserData branch.
	 */
	public static void getUserData(final String personIDs) {
		Log.d("FbMgr", "## getUserData() ids: " + personIDs);
			
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }
            
            protected Response runRequest(Void... p) {
                try {
                	String token = getAccessToken();
                	Bundle postParams = new Bundle();
                	postParams.putString("access_token", token);
                	postParams.putString("ids", personIDs);
                	postParams.putString("fields", "id,name,picture,gender");
		        	Request request = new Request(Session.getActiveSession(), "", postParams, HttpMethod.GET);
                    return request.executeAndWait();
                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "getUserData");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
        }.execute();
	}

	
	/**
	 * A null or empty userId reads the current user's scores from me/scores; otherwise
	 * userId/scores is read. The reply is only logged.
	 */
	public static void getUserScore(final String userId) {
		Log.d("FbMgr", "## getUserScore() userId: " + userId);
			
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }

            protected Response runRequest(Void... p) {
                try {
                	String command = "me/scores";
                	if (userId != null && !userId.isEmpty()) {
                		command = userId + "/scores";
                    }
                	String token = getAccessToken();
                	Bundle params = new Bundle();
                	params.putString("access_token", token);
		        	Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.GET);
                    return request.executeAndWait();
                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "getUserScore");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
        }.execute();

	}

	/**
	 * Runs executeAndWait on the calling thread, so it blocks until the reply arrives. It returns
	 * null on a reported error, an empty list when no albums come back, and on an exception the
	 * entries parsed so far, so if the third album lacks "count" the list holds only the first
	 * two.
	 */
	public static List<PhotoFile> getUserAlbums(final String userId) {
		Log.d("FbMgr", "## getUserAlbums() userId: " + userId);
			
		List<PhotoFile> list = new ArrayList<PhotoFile>();

        try {
            String command = "me/albums";
        	if (userId != null && !userId.isEmpty()) {
        		command = userId + "/albums";
            }
        	String token = getAccessToken();
        	Bundle params = new Bundle();
        	params.putString("access_token", token);
        	Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.GET);
        	Response response = request.executeAndWait();
            // The SDK error and the body "error" cases both return null so the caller can tell
            // them apart from an empty album list.
            if (response.getError() != null) {
            	showToast("Facebook Error! " + response.getError().getErrorMessage());
            	return null;
            }

        	JSONObject object = response.getGraphObject().getInnerJSONObject();
        	Log.d("FbMgr", "Response data: " + object.toString(0));
            if (object.has("error")) {
                showToast("Facebook Error! " + object.getString("error"));
                return null;
            }
        	JSONArray data = object.getJSONArray("data"); 
        	for (int i = 0; i < data.length(); i++) {
        		JSONObject jo = data.getJSONObject(i);
        		PhotoFile pf = new PhotoFile();
        		pf.id =  jo.getString("id");
        		pf.name = jo.getString("name");
        		pf.count = jo.getInt("count");
        		Log.d("FbMgr", "album = " + pf.name);
        		list.add(pf);        		
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return list;
	}
	
	/**
	 * Async form of getUserAlbums; the reply is only logged since parseServerResponse has no
	 * getUserAlbums branch.
	 */
	public static void getUserAlbumsBG(final String userId) {
		Log.d("FbMgr", "## getUserAlbums() userId: " + userId);
			
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }

            protected Response runRequest(Void... p) {
                try {
                	String command = "me/albums";
                	if (userId != null && !userId.isEmpty()) {
                		command = userId + "/albums";
                    }
                	String token = getAccessToken();
                	Bundle params = new Bundle();
                	params.putString("access_token", token);
		        	Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.GET);
                    return request.executeAndWait();
                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "getUserAlbums");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
        }.execute();
	}
	
	/**
	 * Appends photos to the caller's list and returns how many were added, or -1 on any failure.
	 * Entries added before an exception stay in the list even though -1 is returned, so a caller
	 * cannot rely on the list size after a failure.
	 */
	public static int getAlbumPhotos(final String albumId, List<PhotoFile> list) {
		Log.d("FbMgr", "## getAlbumPhotos() getAlbumPhotos: " + albumId);
			
        try {
            String command = albumId + "/photos";
        	String token = getAccessToken();
        	Bundle params = new Bundle();
        	params.putString("access_token", token);
        	Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.GET);
        	Response response = request.executeAndWait();
            if (response.getError() != null) {
            	showToast("Facebook Error! " + response.getError().getErrorMessage());
            	return -1;
            }

        	JSONObject object = response.getGraphObject().getInnerJSONObject();
        	Log.d("FbMgr", "Response data: " + object.toString(0));
            if (object.has("error")) {
                showToast("Facebook Error! " + object.getString("error"));
                return -1;
            }
        	JSONArray data = object.getJSONArray("data"); 
        	int cnt = 0;
        	for (int i = 0; i < data.length(); i++) {
        		JSONObject jo = data.getJSONObject(i);
        		PhotoFile pf = new PhotoFile();
        		pf.thumbUrl =  jo.getString("picture");
        		pf.sourceUrl = jo.getString("source");
        		// Width and height are read as strings and then parsed, so a non-numeric value
        		// throws and the call returns -1.
        		pf.width = Integer.parseInt(jo.getString("width"));
        		pf.height = Integer.parseInt(jo.getString("height"));
        		Log.d("FbMgr", "+ thumb: " + pf.thumbUrl);
        		Log.d("FbMgr", "  link: " + pf.sourceUrl + " (" + pf.width + ", " + pf.height + ")");
        		list.add(pf);        		
        		cnt++;
            }
        	return cnt;
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return -1;
        }
	}

	/**
	 * Async form of getAlbumPhotos with no list; the reply is only logged by parseServerResponse.
	 */
	public static void getAlbumPhotosBG(final String albumId) {
		Log.d("FbMgr", "## getAlbumPhotos() userId: " + albumId);
			
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }
            
            protected Response runRequest(Void... p) {
                try {
                	String command = albumId + "/photos";
                	String token = getAccessToken();
                	Bundle params = new Bundle();
                	params.putString("access_token", token);
                	Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.GET);
                    return request.executeAndWait();
                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "getAlbumPhotos");
            	}
            	else {
                    showToast("Network Or Facebook Error!");            		
            	}
            }
        }.execute();
	}
	
	/**
	 * The parameter hides the static appId, which is why the fallback is written as FbMgr.appId.
	 */
	public static void getAppScores(final String appId) {
		Log.d("FbMgr", "## getAppScores() appId: " + appId);
			
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }

            protected Response runRequest(Void... p) {
                try {
		        	String command = appId + "/scores";
		        	// An empty argument falls back to the session's application id; a null
		        	// argument throws inside the try, runRequest returns null and the error toast
		        	// is shown.
		        	if (appId.isEmpty()) {
		        		command = FbMgr.appId + "/scores";
		        	}
		        	
		        	String token = getAccessToken();
		        	Bundle params = new Bundle();
		        	params.putString("access_token", token);
		        	Request request = new Request(Session.getActiveSession(), command, params, HttpMethod.GET);
                    return request.executeAndWait();

                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "getAppScores");
            	}
            	else {
                    showToast("Network Or Facebook Error!");
            	}
            }
        }.execute();
	}

	/**
	 * Posts the score to me/scores. The permission check runs in the background, as in
	 * postOpenGraphAction, and a queued call is replayed with pendingScore after the grant.
	 */
	public static void updateScore(final int score) {
		Log.d("FbMgr", "## updateScore() score = " + score);
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }
            
            protected Response runRequest(Void... p) {
                try {
		        	if (!hasPublishPermission()) {
			    		Session session = Session.getActiveSession();
			        	Log.d("FbMgr", "!hasPublishPermission()");
			        	pendingAction = PendingAction.PENDING_UPDATE_SCORE;
			        	pendingScore = score;
			        	session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) appContext, publishPermissions));
			        	return null;
		    		}
		        	Session session = Session.getActiveSession();
			        String token = getAccessToken();
			        Bundle params = new Bundle();
			        params.putString("access_token", token);
			        // Sent as an int in the Bundle; the SDK turns Bundle values into request
			        // parameters.
			        params.putInt("score", score);

			        Request request = new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.POST);
                    return request.executeAndWait();

                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	// A null result shows nothing, so both a queued permission request and a thrown
            	// exception end silently.
            	if (response != null) {
                    parseServerResponse(response, "updateScore");
            	}
            }
            
        }.execute();
	}

	/**
	 * Sends DELETE to me/scores; it has no arguments, so the pending replay needs only the action
	 * value.
	 */
	public static void deleteScore() {
		Log.d("FbMgr", "## deleteScore() ... ");
			
		new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
            	showLoading("Loading...");
            }

            @Override
            protected Response doInBackground(Void... params) {
            	return runRequest(params);
            }

            @Override
            protected void onPostExecute(Response result) {
                handleResponse(result);
            }
            
            protected Response runRequest(Void... p) {
                try {
		        	if (!hasPublishPermission()) {
			    		Session session = Session.getActiveSession();
			        	Log.d("FbMgr", "!hasPublishPermission()");
			        	pendingAction = PendingAction.PENDING_DELETE_SCORE;
			        	session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) appContext, publishPermissions));
			        	return null;
		    		}
		        	Session session = Session.getActiveSession();
			        String token = getAccessToken();
			        Bundle params = new Bundle();
			        params.putString("access_token", token);

			        Request request = new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.DELETE);
                    return request.executeAndWait();

                }
                catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }
            }

            protected void handleResponse(Response response) {
            	hideLoading();
            	if (response != null) {
                    parseServerResponse(response, "deleteScore");
            	}
            }
        }.execute();
	}
	
	
	/**
	 * permissions is a comma list and every entry must be granted; "user_photos,publish_actions"
	 * is true only if the session holds both. With no active session it returns false.
	 */
	public static boolean hasPermission(String permissions) {
		Session session = Session.getActiveSession();
 		List<String> permList = Arrays.asList(permissions.split(","));
 		if (session == null || !session.getPermissions().containsAll(permList)) {
 			return false;
 		}
 		return true;    
	}
	
	/**
	 * Sets requestingPermission before asking, so the resulting state change is handled by the
	 * permission branch of onSessionStateChange and is not taken as a trigger for a pending
	 * action.
	 */
	public static void requestPermission(String permissions, boolean publish) {
 		Session session = Session.getActiveSession();
 		List<String> permList = Arrays.asList(permissions.split(","));
 		Session.NewPermissionsRequest sessionRequest = new Session.NewPermissionsRequest((Activity) appContext, permList);
 		requestingPermission = true;
 		if (publish) session.requestNewPublishPermissions(sessionRequest);
 		else session.requestNewReadPermissions(sessionRequest);
	}

	/* --------------------  Private methods -------------------------------*/
	private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Dispatches each session change to one flow. An exception clears any pending action and
		// the authorization and permission flags; otherwise authorizing, loggingOut,
		// requestingPermission and a pending action are tested in that order, and only the first
		// that applies is handled.
		Log.d("FbMgr", "## onSessionStateChange ...");
		
        if (exception != null) {
        	Log.d("FbMgr", "Error while authorizing:" + exception.toString());
            // The session error ends whatever flow was in progress, so a queued publishing call is
            // dropped and must be made again.
            if (pendingAction != PendingAction.PENDING_NONE || authorizing || requestingPermission) {
                pendingAction = PendingAction.PENDING_NONE;
                authorizing = false;
                requestingPermission = false;
            }
            return;
        }

    	// Intermediate states such as OPENING fall through without clearing authorizing, so the
    	// flag stays set until an opened or closed state arrives.
    	if (authorizing) {
    		Log.d("FbMgr", "Authorization call");
            if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
            	authorizing = false;
               	getMeInfo();
            }
            else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
        		Log.d("FbMgr", "User Canceled Authorization");
            	authorizing = false;
                if (authListener != null) authListener.onError("User Cancelled Authorization!");
            }
    	}
    	else if (loggingOut) {
    		Log.d("FbMgr", "Logout called");
            if (state == SessionState.CLOSED) {
            	showToast("Logout Successfully");
            	loggingOut = false;
            }
    	}
    	else if (requestingPermission) {
    		requestingPermission = false;
    		Log.d("FbMgr", "Request permission call");
            if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
        		Log.d("FbMgr", "User allowed permissions");
            	requestingPermission = false;
            }
            else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
        		Log.d("FbMgr", "User denied permissions");
            	requestingPermission = false;
            }
    	}
    	else if (pendingAction != PendingAction.PENDING_NONE && (state == SessionState.OPENED_TOKEN_UPDATED)) {
    		handlePendingAction();
    	}
	}

	/**
	 * False when no session is active, so callers queue the action and then pass a null session to
	 * the permission request.
	 */
	private static boolean hasPublishPermission() {
	    Session session = Session.getActiveSession();
	    return session != null && session.getPermissions().contains("publish_actions");
	}

    /**
     * Uses the same SSO choice as login and the shared publishPermissions list; the grant comes
     * back through onActivityResult and sessionStatusCallback.
     */
    private static void requestPublishPermission(Session session) {
        Session.NewPermissionsRequest newPermissionsRequest = 
        		new Session.NewPermissionsRequest((Activity) appContext, publishPermissions);
        if (useSsoLogin)
        	newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        else
        	newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

        session.requestNewPublishPermissions(newPermissionsRequest);
    }
	
	/**
	 * Replays the queued call with the arguments saved when it was queued.
	 */
	private static void handlePendingAction() {
		PendingAction previousAction = pendingAction;
		// Cleared before dispatch so that the replayed method can queue itself again, with fresh
		// arguments, if the permission is still missing.
		pendingAction = PendingAction.PENDING_NONE;
    	
		switch (previousAction) {
    		case PENDING_POST_WALL:
    			Log.d("FbMgr", "handlePendingAction: call postToWall");
    			postToWall(pendingMessage, pendingLink);
    			break;
    		case PENDING_POST_FRIEND_WALL:
    			Log.d("FbMgr", "handlePendingAction: call postToFriendsWall");
    			postToFriendsWall(pendingFriendId, pendingMessage);
    			break;
    		case PENDING_POST_PHOTO_WALL:
    			Log.d("FbMgr", "handlePendingAction: call postPhotoToWall");
    			postPhotoToWall(pendingPhotoPath, pendingMessage);
    			break;
    		case PENDING_POST_OPENGRAPH:
    			Log.d("FbMgr", "handlePendingAction: call postOpenGraphAction");
    			postOpenGraphAction(pendingNamespace, pendingOgAction, pendingOgValue, pendingOgKey);
    			break;
    		case PENDING_UPDATE_SCORE:
    			Log.d("FbMgr", "handlePendingAction: call updateScore");
    			updateScore(pendingScore);
    			break;
    		case PENDING_DELETE_SCORE:
    			Log.d("FbMgr", "handlePendingAction: call deleteScore");
    			deleteScore();
    			break;
   		default:
    			break;
		}
	}
	
	
    /**
     * Posts to the UI thread, so background code such as doInBackground, getUserAlbums or
     * getAlbumPhotos can call it; it shows with LENGTH_LONG.
     */
    public static void showToast(final String text) { 
	    Activity activity =  (Activity) appContext;
        activity.runOnUiThread(new Runnable() {
             public void run() {
                 Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
             }
        });
    }

    
	/**
	 * Must be called on the UI thread, as the onPreExecute callbacks do. A dialog still showing is
	 * dismissed first, so overlapping tasks share one spinner and the first task to finish hides
	 * it for all.
	 */
	public static void showLoading(String text) {
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
		loadingDialog = new ProgressDialog(appContext);
		loadingDialog.setIndeterminate(true);
		// Cancelable lets the user dismiss the spinner with Back; the request still runs and its
		// result is still handled.
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(text);
	    loadingDialog.show();
	}
	
	/**
	 * Dismisses only a dialog that is still showing, so calling it after the user cancelled the
	 * spinner has no effect.
	 */
	public static void hideLoading() 
	{
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();	
	}

}
