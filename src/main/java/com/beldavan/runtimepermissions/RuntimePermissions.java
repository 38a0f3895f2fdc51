/*
 * Requests Android runtime permissions for a Unity GameObject and reports the outcome back through
 * UnitySendMessage. requestPermissions filters out permissions already held and can show an
 * explanation dialog first. showPermissions then attaches a hidden instance of this fragment,
 * whose onCreate issues the system request. onRequestPermissionsResult turns the results into a
 * string, sends it to the named object and removes the fragment. The join helpers build the log
 * and result strings.
 */
package com.beldavan.runtimepermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissions extends Fragment{

	/**
	 * Target GameObject for the UnitySendMessage callbacks. The list holds the permissions that
	 * were not granted when showPermissions created the fragment.
	 */
	private String gameObjectName;
	private List<String> permissions;

	/**
	 * Fixed request code, so onRequestPermissionsResult can tell its own request apart from
	 * others.
	 */
	private static final int REQUEST_CODE = 153;

	public RuntimePermissions(String gameObjectName, List<String> permissions) {
		super();
		this.gameObjectName = gameObjectName;
		this.permissions = permissions;
	}

	/**
	 * Runs on the UI thread because fragments and dialogs must be handled there. Below Android 6.0
	 * permissions are granted at install, so the object is told they are already held. With
	 * useDialog, the request starts only when the dialog's button is pressed.
	 */
	public static void requestPermissions(final boolean useDialog, final String gameObjectName, final String title, final String message, final String button, final String[] permissions) {
		try {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						UnityPlayer.UnitySendMessage(gameObjectName, "OnAlreadyPermissionsRoot", "");
					}
					else {
						final List<String> p = GetDeniedPermissions(permissions);
						// A null list (no permissions passed) and an empty one (all already
						// granted) both lead to OnAlreadyPermissionsRoot.
						if (p != null && p.size() != 0) {
							if (useDialog) {
								FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
								DialogFragment dialogFragment = new DialogFragment() {
									@Override
									public Dialog onCreateDialog(Bundle savedInstanceState) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										if (title != null && title.length() != 0) {
											builder.setTitle(title);
										}
										if (message != null && message.length() != 0) {
											builder.setMessage(message);
										}
										builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												showPermissions(gameObjectName, p);
											}
										});
										// The dialog can only be left through its button, which
										// starts the request.
										setCancelable(false);
										return builder.create();
									}
								};
								dialogFragment.show(fragmentManager, "requestPermissions");
							} else {
								showPermissions(gameObjectName, p);
							}
						}
						else {
							UnityPlayer.UnitySendMessage(gameObjectName, "OnAlreadyPermissionsRoot", "");
						}
					}
				}
			});
		}
		catch (Exception e) {
			// Catches failures while posting the runnable, such as a missing current activity; the
			// runnable's own work runs later, outside this try.
			e.printStackTrace();
			String error = e.toString();
			Log.i("RuntimePermissions.requestPermissions", "requestPermissions : "+error);
			UnityPlayer.UnitySendMessage(gameObjectName, "OnRequestPermissionsErrorRoot", error);
		}
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns the non-empty names whose
	 * checkSelfPermission result is not granted. With android.permission.CAMERA granted and
	 * android.permission.RECORD_AUDIO not, the list is just RECORD_AUDIO and CAMERA is only
	 * logged.
	 */
	static List<String> GetDeniedPermissions(String[] permissions){
		if (permissions != null && permissions.length != 0) {
			List<String> list = new ArrayList<>();
			List<String> already = new ArrayList<>();
			for (String p : permissions) {
				if (p != null && p.length() != 0) {
					int result = UnityPlayer.currentActivity.checkSelfPermission(p);
					if (result == PackageManager.PERMISSION_GRANTED) {
						already.add(p);
					} else {
						list.add(p);
					}
				}
			}
			if (already.size() > 0) {
				Log.i("RuntimePermissions.GetDeniedPermissions", "already : " + join(";", already));
			}
			return list;
		}
		return null;
	}

	/**
	 * Adds a headless fragment to the content view and hides it at once, so nothing visible
	 * appears. Committing the transaction brings on its onCreate, which starts the request. A null
	 * or empty list reports OnNoPermissionsRoot instead.
	 */
	static void showPermissions(String gameObjectName, List<String> permissions){
		if (permissions != null && permissions.size() != 0) {
			Activity activity = UnityPlayer.currentActivity;
			ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
			RuntimePermissions runtimePermissions = new RuntimePermissions(gameObjectName, permissions);
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(root.getId(), runtimePermissions);
			fragmentTransaction.hide(runtimePermissions);
			fragmentTransaction.commit();
		}
		else {
			UnityPlayer.UnitySendMessage(gameObjectName, "OnNoPermissionsRoot", "");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This resolves to Fragment.requestPermissions(String[], int), not the static method
		// above, so the result comes back to this fragment's onRequestPermissionsResult.
		requestPermissions(toArray(permissions), REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i("RuntimePermissions.onRequestPermissionsResult", "requestCode : "+requestCode+", permissions : "+join(";", permissions)+", grantResults : "+join(";", grantResults));
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			if(requestCode == REQUEST_CODE) {
				// Pairs each permission with its grant code, 0 for granted and -1 for denied. For
				// example, CAMERA and RECORD_AUDIO with results 0 and -1 give
				// "android.permission.CAMERA,0;android.permission.RECORD_AUDIO,-1".
				String r = join(",", ";", permissions, grantResults);
				Log.i("RuntimePermissions.onRequestPermissionsResult", "permissionResult : "+r);
				UnityPlayer.UnitySendMessage(gameObjectName, "OnRequestPermissionsResultRoot", r);
			}
			else {
				Log.i("RuntimePermissions.onRequestPermissionsResult.requestCode", "requestCode : "+ requestCode);
			}
			// The fragment removes itself once the result is handled, whatever the request code
			// was.
			FragmentTransaction fragmentTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
			fragmentTransaction.remove(this);
			fragmentTransaction.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
			String error = e.toString();
			Log.i("requestPermissions", "requestPermissions : "+error);
			UnityPlayer.UnitySendMessage(gameObjectName, "OnRequestPermissionsResultErrorRoot", error);
		}
	}

	/**
	 * Returns null rather than an empty array for a null or empty list, which the join overloads
	 * then turn into "".
	 */
	private static String[] toArray(List<String> list) {
		String[] array = null;
		if(list != null){
			int size = list.size();
			if(size != 0){
				array = new String[size];
				list.toArray(array);
			}
		}
		return array;
	}

	private static String join(String split, List<String> params) {
		return join(split, toArray(params));
	}

	/**
	 * Converts each int through string concatenation and joins the results; null or empty input
	 * gives "".
	 */
	private static String join(String split, int... params) {
		if (params == null || params.length == 0) {
			return "";
		}
		String[] s = new String[params.length];
		for (int i = 0, imax = params.length; i < imax; i++) {
			s[i] = "" + params[i];
		}
		return join(split, s);
	}

	/**
	 * A single element is returned as it is, with no separator; join(";", "a", "b") gives "a;b".
	 */
	private static String join(String split, String... params) {
		if (params == null || params.length == 0) {
			return "";
		}
		if (params.length == 1) {
			return params[0];
		}
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (String str : params) {
			if (first) {
				first = false;
			}
			else {
				buf.append(split);
			}
			buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * Returns "" when a separator or array is null or the two array lengths differ. Entries with
	 * empty permission names are skipped, so their results do not appear in the output.
	 */
	private static String join(String split1, String split2, String[] permissions, int[] grantResults) {
		if (split1 == null || split1 == "" || split2 == null || split2 == "" || permissions == null || grantResults == null || permissions.length != grantResults.length) {
			return "";
		}
		List<String> entries = new ArrayList<>();
		for (int i = 0, imax = permissions.length; i < imax; i++) {
			String key = permissions[i];
			int value = grantResults[i];
			if (key != null && key.length() != 0) {
				entries.add(join(split1, key, "" + value));
			}
		}
		return join(split2, entries);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
