/*
 * Keeps one ClassConnection open for each distinct school URL of the session's user while a Wi-Fi
 * or mobile network is connected. onCreate loads the session, registers four receivers and opens
 * connections at once if a network is up. Connectivity changes open or close the connections,
 * screen-on and CC_RestartConn broadcasts close and rebuild them, and CC_ParentReg sends pending
 * parent details over the first one. The connections list, urlCount and the static connectionsOpen
 * flag are shared by all of these paths. Because of that flag, connections are never opened twice
 * or closed when none are open.
 */
package com.calnodex.classconnect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

public class CC_Service extends Service
{

	/**
	 * Filled by createConnections in the same order as its distinct URLs; closeConnections walks
	 * it by index up to urlCount, so the two must stay in step.
	 */
	public ArrayList<ClassConnection> connections = new
			ArrayList<ClassConnection>();
	public Context context;
	AppSession session;
	/**
	 * Number of distinct school URLs found by the last createConnections call; it is also the loop
	 * bound in closeConnections.
	 */
	int urlCount;
	
	/**
	 * Static, so these flags are shared by every instance of the class in the process.
	 */
	static boolean networkAvailable = false;
	static boolean connectionsOpen = false;

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means clients cannot bind; the service runs only as a started service.
		return null;
	}

	@Override
	public void onCreate()
	{

		context = getApplicationContext();
        session = AppSession.getInstance();
		session.initData(this);
        
        DataStore.getInstance(context);

		// Attach broadcast receivers
		if (connectivityReceiver != null) {
			// The system connectivity broadcast is registered directly, while the two app-defined
			// actions go through registerAppReceiver.
			IntentFilter intentFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(connectivityReceiver, intentFilter);
		}

		if (restartConnReceiver != null) {
			IntentFilter intentFilter = new IntentFilter("CC_RestartConn");
			registerAppReceiver(restartConnReceiver, intentFilter);
		}

		if (screenOnReceiver != null) {
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_SCREEN_ON);
			context.registerReceiver(screenOnReceiver, intentFilter);
		}

		if (parentRegReceiver != null) {
			IntentFilter intentFilter = new IntentFilter("CC_ParentReg");
			registerAppReceiver(parentRegReceiver, intentFilter);
		}

		// Connections are opened here at start instead of waiting for the first connectivity
		// broadcast.
		networkAvailable = isNetworkAvailable(context);
		if (networkAvailable)
		{
			LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
					"Network is available; will create connections");

			if (!connectionsOpen)
				createConnections();
		}
		else
		{
			LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
					"Network is not available");
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onCreate again; the intent itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Connections are closed before the receivers are removed.
		if (connectionsOpen)
			closeConnections();

		// All four receivers are field-initialised and so non-null, which means onCreate
		// registered each of them.
		context.unregisterReceiver(connectivityReceiver);
		context.unregisterReceiver(screenOnReceiver);
		context.unregisterReceiver(parentRegReceiver);
		context.unregisterReceiver(restartConnReceiver);

	}
	
	private void closeConnections()
	{

		// The bound is urlCount, not connections.size(). Setting connectionsOpen to false
		// afterwards keeps this loop from running again on the emptied list.
		for (int y = 0; y < urlCount; y++)
		{
			final ClassConnection connection = connections.get(y);
			connection.disconnect();
		}

		// Clear the connection list.
		connections.clear();
		connectionsOpen = false;
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and up, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
		// Older releases have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	private boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean wifi = false;
		boolean mobile = false;
		// Every network the system reports is checked, not only the active one. For example, Wi-Fi
		// disconnected with mobile connected still returns true.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo)
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					wifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					mobile = true;
		}

		return wifi || mobile;

	}

	private void createConnections()
	{
		ArrayList<String> urls = new ArrayList<String>();
		String userKey;

        userKey = session.getUserKey();
		// The count restarts at zero, but connections are appended to the existing list. Every
		// caller therefore checks that connectionsOpen is false, or closes the connections first.
		urlCount = 0;

		// A null key, "0" or CCTMPUID00 skips URL collection, which leaves urlCount at 0.
		if ((userKey != null) && !userKey.equals("0") && !userKey.equals("CCTMPUID00"))
		{

			boolean dup;
			ArrayList<School> schools = session.getSchools();

			LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
					"UID exists and is " + userKey + " and num schools is " + schools.size());

			// Collect each distinct school URL once
			for (int i = 0; i < schools.size(); i++) {
				final String url = schools.get(i).getUrl();
				dup = false;
				// Linear duplicate check. For schools with URLs A, B, A this yields urls [A, B]
				// and urlCount 2.
				for (int y = 0; y < urlCount; y++) {
					if (url.equals(urls.get(y)))
						dup = true;
				}
				if (!dup) {
					urls.add(url);
					urlCount++;
				}
			}

		}
		else
		{
			LogConfig.logError(LogConfig.Module.MOD_SERVICE, "CC_Service",
					"UID is not yet initialized and is 0");
		}

		LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service", "numurls is " + urlCount);


		for (int y = 0; y < urlCount; y++) {
			String url = urls.get(y);
			ClassConnection connection = new ClassConnection();
			connection.connect(context, url, true);
			connections.add(connection);
			LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
						"school connection created for " + url);
		}
		// This flag is set even when no URL was collected. A later network-on broadcast then does
		// not call createConnections until something closes the connections first.
		connectionsOpen = true;
	}

	/**
	 * When a network is up this always rebuilds the connections (close if open, then create). When
	 * none is up, it only closes them.
	 */
	private BroadcastReceiver restartConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			networkAvailable = isNetworkAvailable(context);
			LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
					"restartConnReceiver: network availability is " + networkAvailable);

			if (networkAvailable)
			{
				if (!connectionsOpen)
				{
					LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
							"restartConnReceiver: no connections yet; will create connections");
				}
				else
				{
					LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
							"restartConnReceiver: connections exist: but will recreate connections");
					closeConnections();
				}
				createConnections();
			}
			else
			{
				if (connectionsOpen)
				{
					LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
							"restartConnReceiver: connections exist; will close connections");
					closeConnections();
				}
			}
		}
	};


	private BroadcastReceiver parentRegReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The static parent and child fields must be filled, and parentInfoPending set, before
			// CC_ParentReg is broadcast.
			if (AppSession.parentInfoPending && connectionsOpen && !connections.isEmpty())
			{
				// Parent info goes only through the first connection, which exists only if at
				// least one URL was collected.
				final ClassConnection connection = connections.get(0);
				connection.sendParentInfo(AppSession.parentFirstName, AppSession.parentLastName, AppSession.childFirstName, AppSession.childLastName, AppSession.studentId, "add");
			}

			// The flag is cleared even when nothing was sent, so this receiver will not send the
			// same details later.
			AppSession.parentInfoPending = false;
		}
	};

	/**
	 * On network-on this only opens closed connections and never rebuilds live ones, unlike the
	 * screen-on and restart receivers.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			networkAvailable = isNetworkAvailable(context);

			if (networkAvailable)
			{
				LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
						"Network is ON; will create connections");

				if (!connectionsOpen)
					createConnections();
			}
			else
			{
				LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
						"Network is OFF; will close connections");

				if (connectionsOpen)
					closeConnections();
			}
		}

	};

	/**
	 * Same flow as restartConnReceiver: each screen-on with a network rebuilds all connections.
	 */
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

		
		@Override
		public void onReceive(Context context, Intent intent)
		{

			networkAvailable = isNetworkAvailable(context);
			LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
					"screenOnReceiver: network availability is " + networkAvailable);

			if (networkAvailable)
			{
				if (!connectionsOpen)
				{
					LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
							"screenOnReceiver: no connections yet; will create connections");
				}
				else
				{
					LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
							"screenOnReceiver: connections exist: but will recreate connections");
					closeConnections();
				}
				createConnections();
			}
			else
			{
				if (connectionsOpen)
				{
					LogConfig.logDebug(LogConfig.Module.MOD_SERVICE, "CC_Service",
							"screenOnReceiver: connections exist; will close connections");
					closeConnections();
				}
			}

		}
	};


}
