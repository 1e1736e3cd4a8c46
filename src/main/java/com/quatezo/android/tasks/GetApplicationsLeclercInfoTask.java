/*
 * Loads a list of applications through ApplicationsApi and drops the entry whose id matches this
 * app's package name. It asks the PackageManager about every other id and records whether that
 * package is installed. The filtered list and the install map are posted together in one
 * ApplicationsLoaded event. Exceptions from loading the list are not caught, so they leave run and
 * go to the AsyncExecutor.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelsanex.appwheel.webservices.ApplicationLec;
import com.pelsanex.appwheel.webservices.ApplicationsApi;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetApplicationsLeclercInfoTask implements AsyncExecutor.RunnableEx {

	private Context context;

	public GetApplicationsLeclercInfoTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() throws Exception {
		List<ApplicationLec> applications = ApplicationsApi.loadApplications(this.context);

		Map<String, Boolean> applicationInstalls = new HashMap<String, Boolean>();

		PackageManager pm = this.context.getPackageManager();

		// The list is cycled to skip our own application and see which are installed already
		Iterator<ApplicationLec> iter = applications.iterator();
		while (iter.hasNext()) {
			ApplicationLec app = iter.next();
			if (app.id.equals(this.context.getPackageName())) {
				iter.remove(); // Skip our application
			} else {
				// See if the app is installed
				try {
					// Only whether this throws matters; the returned PackageInfo is not used.
					// NameNotFoundException is read as "not installed".
					pm.getPackageInfo(app.id, PackageManager.GET_ACTIVITIES);
					applicationInstalls.put(app.id, true);
				} catch (PackageManager.NameNotFoundException e) {
					// App is not installed
					applicationInstalls.put(app.id, false);
				}
			}
		}

		EventBus.getDefault().post(new ApplicationsLoaded(applications, applicationInstalls));
	}

	public static class ApplicationsLoaded {
		/**
		 * Keyed by application id; this app's own id never has an entry.
		 */
		public Map<String, Boolean> applicationInstalls;
		public List<ApplicationLec> applications;

		public ApplicationsLoaded(List<ApplicationLec> applications, Map<String, Boolean> applicationInstalls) {
			super();
			this.applicationInstalls = applicationInstalls;
			this.applications = applications;
		}
	}

}
