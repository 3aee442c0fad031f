/*
 * Single entry point of the SDK: initialize checks six permissions, reads the project key through
 * MetadataReader and builds one instance, whose constructor starts authentication. The auth reply,
 * posted to the static handler, fills Storage, may open the build-update screen, starts background
 * services once, and fetches the in-progress requirement before broadcasting AUTHORIZED_ACTION.
 * Static flags such as _isInited, _isLocked, _isAuthorized and _ignore are shared with other
 * classes through static accessors. Many static entry points do nothing until initialize has set
 * _instance. The instance also receives shake, screenshot, crash and state callbacks and toggles
 * the active and locked state that the floating label mirrors.
 */
package com.sysabex.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.sysabex.common.settings.Config;
import com.sysabex.sdk.activity.ActivityLogic;
import com.sysabex.sdk.model.Crash;
import com.sysabex.sdk.model.Requirement;
import com.sysabex.sdk.model.RequirementStatus;
import com.sysabex.sdk.storage.Storage;
import com.sysabex.sdk.tools.AttachmentHelper;
import com.sysabex.sdk.tools.FileUtility;
import com.sysabex.sdk.tools.Log;
import com.sysabex.sdk.tools.MetadataReader;
import com.sysabex.sdk.tools.StringHelper;
import com.sysabex.sdk.utility.ActivityTracker;
import com.sysabex.sdk.utility.CacheCleanManager;
import com.sysabex.sdk.utility.CrashLogger;
import com.sysabex.sdk.utility.Logger;
import com.sysabex.sdk.utility.ScreenshotProvider;
import com.sysabex.sdk.utility.ShakeIndicator;
import com.sysabex.sdk.utility.StateChecker;
import com.sysabex.sdk.utility.UberTimer;
import com.sysabex.sdk.utility.ViewHelper;
import com.sysabex.sdk.view.CrashSender;
import com.sysabex.sdk.view.value.StringProvider;
import com.sysabex.sdk.webaccess.IWebListener;
import com.sysabex.sdk.webaccess.UrlScheme;
import com.sysabex.sdk.webaccess.WebClient;
import com.sysabex.sdk.webaccess.parameters.AuthPayload;
import com.sysabex.sdk.webaccess.parameters.RequirementsPayload;
import com.sysabex.sdk.webaccess.parameters.Response;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class Sysabex implements StateChecker.IListener, ShakeIndicator.IListener, ScreenshotProvider.IListener, IUbertesterListener, CrashLogger.IListener {
	public static final String AUTHORIZED_ACTION = "com.sysabex.sdk.AUTHORIZED";
	
	private static final String CRASH_FILE = "crashfile.txt";
	
	private static Toast _toast;
	private ViewInjector _labelSupporter;
	private boolean _isLibraryActive = false;
	private static IAppLocker _appLocker;
	
	/**
	 * Starts true, so crash sending and state tracking stay off until setIsIgnored(false) is
	 * called.
	 */
	private static boolean _ignore = true;
	/**
	 * _appPath is the app's private data directory; the crash file, activity tracker, logger and
	 * cache manager all build their paths from it.
	 */
	private static String _appPath, ApiKey;
	private static boolean _isInited = false;
	private static boolean _isLocked = false;
	private static Handler _handler = new Handler();
	private static Sysabex _instance;
	private static boolean _isAuthorized = false;
	private Application _context;
	/**
	 * Static so that background services start once even when the instance is replaced; initialize
	 * clears it when it tears down an old instance.
	 */
	private static boolean _isLibraryStarted = false;
	/**
	 * In this default mode processError stores response code 74 instead of opening the lock
	 * screen.
	 */
	private static LockingMode _lockingMode = LockingMode.LockingModeDisableSysabexIfBuildNotExist;
	private ViewHelper _viewHelper;
	private String _packageName;
	ScreenshotProvider _screenshotProvider;
	/**
	 * Re-entry guard for takeScreenshot, cleared by onScreenshotSaved or by the 2-second fallback
	 * posted there.
	 */
	private boolean _takingScreenshot = false;
	private ActivationMode _activationMode;
	private UTActivityLifecycle _utActivityLifecycle;
	
	private Sysabex(String api_key, Application app, ActivationMode activationMode) {
		_isAuthorized = false;
		Log.w("Sysabex", "");

		// The locker is static and outlives instance replacement; a new one is built only after
		// destroyAppLocker has set it to null.
		if (_appLocker == null)	{
			Log.w("Sysabex::_appLocker", "_appLocker==null");
			_appLocker = new AppLockerFactory().getLocker(app);
		}

		_activationMode = activationMode;
		_context = app;
		Log.w("Sysabex::app.getPackageManager()", "before");
		PackageManager pm = app.getPackageManager();
		_packageName = app.getPackageName();
		Log.w("Sysabex::app.getPackageManager()", _packageName);
		
		// WebClient must have the context before makeAuth below sends the auth request.
		WebClient.setContext(_context);
		try {
			PackageInfo packageInfo = pm.getPackageInfo(_packageName, 0);
			_appPath = packageInfo.applicationInfo.dataDir;
			Log.w("Sysabex::_appPath", _appPath);

		} catch (NameNotFoundException e) {
			// On failure _appPath keeps its previous value, null on a first run, and later paths
			// are built from that.
			Log.w("Sysabex::NameNotFoundException", e.getMessage());
		}
		AttachmentHelper.getInstance(_context).loadPathsOfSavedScreenShots();

		ApiKey = api_key;
		// The auth reply is posted to _handler, so parseAuthResponse runs later as a separate
		// message on that handler's thread.
		makeAuth();
		_viewHelper = new ViewHelper();
		_screenshotProvider = new ScreenshotProvider(_handler, _viewHelper);
		_screenshotProvider.setListener(this);
		
		// Only Slider mode builds the floating label; in Shake mode _labelSupporter stays null,
		// which is why label calls throughout are null-checked.
		if(_activationMode == ActivationMode.Slider) {
			_labelSupporter = new ViewInjector();		
			_labelSupporter.setListener(this);
		}
	}
	
	public static String getApplicationDir() {
		return _appPath;
	}
	
	public static void setIsActive(boolean isLibraryActive) {
		if (_instance != null)
			_instance.setIsLibraryActive(isLibraryActive);
	}

	public static synchronized Logger logger() {
		return Logger.getInstance();
	}

	public static boolean isIgnored() {
		return _ignore;
	}

	public static void setIsIgnored(boolean ignore) {
		_ignore = ignore;
	}
	
	/**
	 * Before initialize this reports Slider, the same mode the two shorter initialize overloads
	 * pass.
	 */
	public static ActivationMode getActivationMode() {
		if (_instance != null)
		    return _instance._activationMode;
		
        return ActivationMode.Slider;
	}

	public static String getApiKey() {
		return ApiKey;
	}

	public static void initialize(Application app) {
		initialize(app, LockingMode.LockingModeDisableSysabexIfBuildNotExist);
	}

	public static void initialize(Application app, LockingMode mode) {
		initialize(app, mode, ActivationMode.Slider);
	}

	public static void initialize(Application app, LockingMode mode, ActivationMode activationMode) {	
		Log.setEnable(false);
		Log.w("initialize", "");
		// Does nothing if a debugger is attached or any permission is missing; checkAllPermissions
		// shows a toast for the first missing one.
		if(checkAllPermissions(app) && !Debug.isDebuggerConnected()) {			
			// A repeat call tears down the old instance's label and background services and clears
			// _isLibraryStarted, so the new instance starts them again after its own
			// authentication.
			if(_isInited) {
				if (_instance._labelSupporter != null)
				    _instance._labelSupporter.terminate();
				_instance.stopWork();
				_isLibraryStarted = false;
                _instance = null;
			}
			
			_lockingMode = mode;  
	        _isInited = true;
			
            destroy();            
            // The key may be null or empty; makeAuth then sends no request, so the instance never
            // becomes authorized.
            String apiKey = MetadataReader.readTag(app, "sysabex_project_id");
		    Log.w("initialize::apikey", apiKey);
            
		    _instance = new Sysabex(apiKey, app, activationMode);
		}
	}

	public static void showUtPage() throws IllegalStateException {
		if (_isInited && _instance != null) {
			_instance.showStartActivity();
		}
	}

	public static void hideUtPage() throws IllegalStateException {
		if (_isInited && _instance != null && SysabexScreen.getCurrentActivity() != null) {
				SysabexScreen.getCurrentActivity().finish();
		}		
	}

	public static void takeScreenshot() throws IllegalStateException {
		if (_isInited && _instance != null) {
			// Returns without effect while a capture is in progress or when the attachment limit
			// is reached; in that case canScreenshotExecute shows its own warning toast.
			if(_instance._takingScreenshot || !_instance.canScreenshotExecute(_instance._context)) {
				return;
			}
			
			_instance._takingScreenshot = true;
			
			if(_instance._labelSupporter != null) {
				_instance._labelSupporter.getLabel().setVisibility(View.GONE);
			}
			
			setIsLocked(true);
			if (_handler == null)
				_handler = new Handler();
			// Order matters: the label is hidden and the lock set first, then the capture is
			// started 500 ms later on the handler.
			_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					_instance._screenshotProvider.takeScreenshot(
							"screenshot" + System.currentTimeMillis(), 55);
				}
			}, 500);

			// Fallback reset: even if onScreenshotSaved never fires, another screenshot is allowed
			// 2 s after this call; a call at 1 s returns at once, one at 2.1 s proceeds.
			_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					_instance._takingScreenshot = false;
				}
			}, 2000);

		}
	}

	public static boolean isTakeScreenshotNow() {
		return _instance != null ? _instance._takingScreenshot : false;
	}

	/**
	 * Only tears down the app locker and clears the lock flag; the instance, its services and the
	 * label stay in place.
	 */
	public static void destroy() {
		if (_isInited && _instance != null) {
			destroyAppLocker();
			_isLocked = false;
		}
	}

	/**
	 * Starts a fresh authentication on the existing instance; services are not restarted because
	 * _isLibraryStarted stays true, so startLibraryWork skips its body on the next success.
	 */
	public static void reInit() {
		if (_isInited && _instance != null) {
			setIsLocked(false);
			_isAuthorized = false;
			AttachmentHelper.getInstance(_instance._context).loadPathsOfSavedScreenShots();
			AttachmentHelper.getInstance(_instance._context).clearAttachments();
			_instance.makeAuth();
			setIsActive(false);
		}
	}

	/**
	 * Reports authentication, not initialization: true only after the requirements reply inside
	 * parseAuthResponse has been handled.
	 */
	public static boolean isInitialized() {
		return _isAuthorized;
	}

	public static void processResponseIfError(Response response) {
		if (_isInited && _instance != null) {
			_instance.processError(response);
		}
	}

	public static boolean isLibraryActiveNow() {
		return _instance != null? _instance._isLibraryActive : false;
	}

	/**
	 * Ignored before initialize. The label follows the lock, but stays locked while the library is
	 * active (setIsLibraryActive locks it then).
	 */
	public static void setIsLocked(boolean isLocked) {
		if (_isInited && _instance != null) {
			_isLocked = isLocked;

			if (_instance._labelSupporter != null) {
				_instance._labelSupporter.setIsLocked(_isLocked || _instance._isLibraryActive);
			} 
		}
	}

	public static boolean getIsLocked() {
		return _isLocked;		
	}

	public static boolean hasToast() {
		boolean result = false;
		try {
			// Any exception, such as a null view, counts as no toast being shown.
			result = _toast != null && _toast.getView().isShown();
		}
		catch(Exception ex) {}
		return result;		
	}
	
	public static void showLockScreen(String message, UrlScheme urlScheme) {
		if (_isInited && _instance != null) {
			Intent intent = new Intent(_instance._context, SysabexScreen.class);
			intent.putExtra("activity_key", ActivityLogic.LOCK);
			// NEW_TASK is required because the activity is started from the application context,
			// which has no activity task of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.sysabex.lib.Message", message);
			intent.putExtra("url_scheme", urlScheme);
			_instance._context.startActivity(intent);
			// In Slider mode the active flag is cleared here, which also unlocks the label.
			if(_instance._labelSupporter != null) {
				setIsActive(false);
			}
		}
	}

	public static void destroyAppLocker() {		
		if (_appLocker != null)
		{
			_appLocker.destroy();
			_appLocker = null;
		}
	}
	
	// ////////////////////////////////////////////////////////////////////
	// CALLBACKS REGION ////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////
	@Override
	public void onCrash(UncaughtExceptionHandler defHandler, Thread thread, 
			Throwable ex, String report) {
		// While _ignore is set, the crash is not sent from here.
		if (!_ignore) {
			CrashSender sender = new CrashSender();
			sender.send(defHandler, thread, ex, report, _context);
		}
	}

	@Override
	public void onStateChanged(boolean isResumed, long timeStamp) {
		// State changes go to the server with the stored access token; the null listener leaves
		// the reply unhandled.
		if (_ignore) {
			return;
		}

		String state = isResumed ? "resume" : "suspend";

		WebClient.trackState(Storage.instance().getAccessToken(), state,
				timeStamp, null);
	}

	@Override
	public void onShake() {
		// A shake while SysabexScreen waits for a screenshot captures one; otherwise it opens the
		// start screen, which showStartActivity skips if the library is already active.
		if (SysabexScreen.getIsWaitingForScreenshot()) {
			takeScreenshot();
		} else {
			showStartActivity();
		}
	}
	
	@Override
	public void onScreenshotSaved(final String screenshotPath) {		
		// Runs 300 ms later on _handler and first undoes everything takeScreenshot set (waiting
		// flag, lock, hidden label, re-entry flag), so the UI is restored even when the capture
		// failed.
		_handler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				SysabexScreen.setIsWaitingForScreenshot(false);
				
				setIsLocked(false);
		
				if(_labelSupporter != null) {
					_labelSupporter.getLabel().setVisibility(View.VISIBLE);
				}
		
				_takingScreenshot = false;

				// With a library screen already active, no further screen is opened and no error
				// toast is shown.
				if (_isLibraryActive) {
					return;
				}

				if (TextUtils.isEmpty(screenshotPath)) {
					Toast.makeText(_context, StringProvider.screenshotError(),
							Toast.LENGTH_LONG).show();
					return;
				}

				Sysabex.setIsActive(true);
				
				_context.startActivity(getScreenshotIntent(screenshotPath));
			}
		}, 300);
	}

	@Override
	public void onOpen() {
		showStartActivity();
	}

	// //////////////////////////////////////////////////////////////////
	// PRIVATE_REGION /////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////	
	private static boolean checkAllPermissions(Context context) {
		boolean isAllOk = true;
		
		// Short-circuit && stops at the first missing permission, so only that one toasts; with
		// INTERNET missing, the first three pass, INTERNET toasts and the last two are never
		// checked.
		isAllOk = isAllOk && checkPermission("android.permission.ACCESS_NETWORK_STATE", context);
		isAllOk = isAllOk && checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context);
		isAllOk = isAllOk && checkPermission("android.permission.READ_PHONE_STATE", context);
		isAllOk = isAllOk && checkPermission("android.permission.INTERNET", context);
		isAllOk = isAllOk && checkPermission("android.permission.GET_TASKS", context);
		isAllOk = isAllOk && checkPermission("android.permission.ACCESS_WIFI_STATE", context);
		
		return isAllOk;
	}
	
	private static boolean checkPermission(String permission, Context context) {
		boolean isPermissionsOk = false;
		if(context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			isPermissionsOk = true;
		} else {
			Toast.makeText(context, StringProvider.addPermission() + permission, Toast.LENGTH_LONG).show();
		}
		return isPermissionsOk;
	}
	
	/**
	 * Unlike setIsLocked, this sets the label lock to isActive alone, so clearing the active flag
	 * unlocks the label even while _isLocked is true.
	 */
	private void setIsLibraryActive(boolean isActive) {		
		_isLibraryActive = isActive;
		if (_labelSupporter != null) {
			_labelSupporter.setIsLocked(isActive);
		}
	}

	private void parseAuthResponse(Response response) {
		// A non-zero code sets label state 2 and hands the response to processError; the success
		// path sets state 1 after the requirements reply.
		if (response.getResponceCode() != 0) {
			if (_labelSupporter != null)
				_labelSupporter.setLabelState(2);

			processError(response);
		} else {
			AuthPayload payload = (AuthPayload) response.getPayload();
			// Storage must be filled from the payload before the user, access token and revision
			// are read below.
			Storage.instance().init(payload);

			if (Storage.instance().getUser() != null)
				showAuthToast(Storage.instance().getUser().getFullName());

			CacheCleanManager.setAppDir(_appPath);

			// CacheCleanManager needs the app directory set just above before isNewBuild compares
			// the revision's build; a new build opens SysabexScreen with SYSABEX_BUILD_UPDATE, and
			// the library still starts in the same pass.
			if (CacheCleanManager.isNewBuild(payload.getRevision().getBuild())) {
				_handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(_context,
								SysabexScreen.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						intent.putExtra("SYSABEX_BUILD_UPDATE", true);

						_context.startActivity(intent);
					}
				});
			}

			// Services start before the requirements request is sent, so they run while its reply
			// is pending.
			startLibrary();
			WebClient.requirements(Storage.instance().getAccessToken(),
					Storage.instance().getUser().getID(), 0,
					RequirementStatus.InProgress, new IWebListener() {

						@Override
						public void onResponse(final Response response) {
							_handler.post(new Runnable() {

								@Override
								public void run() {
									RequirementsPayload rpayload = (RequirementsPayload) response
											.getPayload();
									// Only the first in-progress requirement is kept; a null
									// payload or an empty or missing list clears the stored one.
									if (rpayload != null
											&& rpayload.getRequirements() != null
											&& rpayload.getRequirements().size() != 0) {
										Requirement req = rpayload.getRequirements().get(0);
										Storage.instance().setRequirement(req);
									} else {
										Storage.instance().setRequirement(null);
									}

									if (_labelSupporter != null) {
										_labelSupporter.setLabelState(1);
									}

									// Authorization is flagged and AUTHORIZED_ACTION broadcast
									// only here, so isInitialized stays false until this reply
									// arrives.
									_isAuthorized = true;
									raiseOnAuth();

								}
							});
						}
					});
		}
	}

	private void processError(Response response) {
		final int responseCode = response.getResponceCode();		
		final UrlScheme urlScheme = response.getUrlScheme();
		// Only code 74 under the default locking mode is stored in Storage and broadcast; any
		// other code, or any code in another mode, opens the lock screen with the server's
		// message.
		if (responseCode == 74
				&& _lockingMode == LockingMode.LockingModeDisableSysabexIfBuildNotExist)// Build
																							// not
																							// found
		{
			Storage.instance().setAuthError(responseCode, urlScheme, response.getErrorMessage());
			
			raiseOnAuth();

		} else {
			showLockScreen(response.getErrorMessage(), urlScheme);
		}
	}

	private void raiseOnAuth() {
		// Sent both after a successful requirements reply and for the stored code-74 error, so the
		// broadcast alone does not mean success; isInitialized differs between the two cases.
		_context.sendBroadcast(new Intent(AUTHORIZED_ACTION));
	}
	
	private Intent getStartIntent() {
		return new Intent(_context, SysabexScreen.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("activity_key", ActivityLogic.SPLASH_SCREEN);
	}

	/**
	 * Opens the START logic with the captured file path, whereas getStartIntent sends
	 * SPLASH_SCREEN and no screenshot.
	 */
	private Intent getScreenshotIntent(String lastScreenShot) {		
		Intent intent = new Intent(_context, SysabexScreen.class);
		intent.putExtra("activity_key", ActivityLogic.START);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("screenshot", true);
		intent.putExtra("screenshot_path", lastScreenShot);
				
		return intent;
	}

	private void makeAuth() {
		// With a null or empty key no request is sent and no broadcast ever follows; the server
		// URL is re-read from Config on every call, including from reInit.
		if (!StringHelper.isNullOrEmpty(ApiKey)) {
			WebClient.SERVER_URL_FROM_CONFIG_FILE = Config.serverUrl();
			WebClient.auth(getApiKey(), _context, new IWebListener() {
				@Override
				public void onResponse(final Response response) {
					// Posting keeps parseAuthResponse and every state change it makes on the
					// handler's thread, whichever thread WebClient replies on.
					_handler.post(new Runnable() {
						public void run() {
							parseAuthResponse(response);
						}
					});
				}
			});
		}
	}

	private void showAuthToast(String name) {
		if (!StringHelper.isNullOrEmpty(name)) {
            // Kept in a static field so hasToast can check whether this toast is still shown.
            _toast = Toast.makeText(_context, StringProvider.signedInAs() + name, Toast.LENGTH_SHORT);
            _toast.show();
		}
	}

	private void startLibraryWork() {
		// Because the guard is static, a second successful auth, such as after reInit, does not
		// register lifecycle callbacks or start services twice.
		if (!_isLibraryStarted) { // only once :)
			// registerActivityLifecycleCallbacks exists only from API 14, so older devices run
			// without activity tracking and without window-callback wrapping.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			   ActivityTracker.getInstance().init(_appPath, UberTimer.instance(), _handler);				
               _utActivityLifecycle = new UTActivityLifecycle();				
			   _context.registerActivityLifecycleCallbacks(_utActivityLifecycle);						
		    }   		
            
			_isLibraryStarted = true;
			// Crash reports come back to this instance's onCrash, which still checks _ignore.
			CrashLogger.enableCrashLogging(this, false);
			StateChecker.instance().setListener(this);
			StateChecker.instance().start(_context, UberTimer.instance());
			Logger.getInstance().init(_appPath, UberTimer.instance(), _handler);
			
			// Shake detection starts only in Shake mode; Slider mode relies on the label built in
			// the constructor.
			if(_activationMode == ActivationMode.Shake) {
				Log.w("SHAKE_INDICATOR", "Shake indicator initialized");
				ShakeIndicator.instance().start(_context);
				ShakeIndicator.instance().registerListener(this);
			}

			// The crash file is read and parsed on a separate thread, so file access does not
			// block the handler thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					checkForCrash();
				}
			}).start();
		}
	}
	
	private static void startLibrary() {
		_instance.startLibraryWork();
	}
		
	private void checkForCrash() {
		// A missing, blank or non-JSON file is skipped; only a file that deserializes to a Crash
		// is posted, and the reply is ignored.
		File crashFile = new File(_appPath + File.separator + CRASH_FILE);
		if (crashFile.exists()) {
			String crashStr = FileUtility.readFileText(crashFile);
			if (!StringHelper.isNullOrEmpty(crashStr, true)) {
				JSONObject jsObject = null;
				try {
					jsObject = new JSONObject(crashStr);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				Crash crash = Crash.desiarialize(jsObject);
				if (crash != null) {
					WebClient.postCrash(crash, _context, new IWebListener() {

						@Override
						public void onResponse(Response response) {
							return;
						}
					});
				}
			}
		}
	}

	private void showStartActivity() {
		// This check stops start screens from stacking: a second shake or label open while a
		// library screen is active does nothing.
		if (_isLibraryActive) {
			return;
		}
		
		setIsActive(true);	
		_context.startActivity(getStartIntent());	
	}

	/**
	 * Stops the services startLibraryWork began, clears both screenshot flags and disposes the
	 * label; the static app locker is left in place.
	 */
	private void stopWork() {
		SysabexScreen.setIsWaitingForScreenshot(false);
		_takingScreenshot = false;
		CrashLogger.disableCrashLogging();
		StateChecker.dispose();
		Logger.getInstance().init(_appPath, UberTimer.instance(), _handler);
		ShakeIndicator.dispose();
		UberTimer.dispose();
		
		if(_labelSupporter != null) {
			_labelSupporter.dispose();
			_labelSupporter = null;
		}
	}
	
	//Check quantity of attatchments before addnig screenshot only
	public boolean canScreenshotExecute(Context context) {
		boolean canExecute = true;
		// At the attachment limit the label is locked at once, the warning toast is posted to the
		// handler, the label is unlocked there afterwards, and false is returned.
		if(!AttachmentHelper.canAddScreenshot()) {
			if (_labelSupporter != null) {
				_labelSupporter.setIsLocked(true);
			}
			_handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, StringProvider.attachmentNumberWarnMessage(AttachmentHelper.MaxAttachmentCount), Toast.LENGTH_LONG).show();
					if (_labelSupporter != null) {
						_labelSupporter.setIsLocked(false);
					}
				}
			});
			canExecute = false;
		}
		
		return canExecute;
	}
	
	public static interface IListener {
		void onAuthRequestCompleted(boolean result);
	}

}
