/*
 * Loads a catalogue of applications in the background and shows it either as a wheel with a detail
 * panel or as a scrolling list, switched by one options-menu item. onActivityCreated sets up the
 * shared image loader and finds the views, so it must run before any load. Each onResume starts a
 * GetApplicationsTask. That task builds a new list and an installed-or-not map off the main
 * thread, then swaps both into the fragment's fields on the main thread. Both views, the detail
 * panel and every button read those two fields, so they stay in step with the latest successful
 * load.
 */
package com.pelsanex.appwheel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.R;
import com.pelsanex.appwheel.webservices.ApplicationLec;
import com.pelsanex.appwheel.webservices.ApplicationsApi;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.activities.AppInfoActivity;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppsWheelFragment extends Fragment {
	
	/**
	 * Null until the first successful load, then replaced whole by each later one. The wheel's
	 * selected index and the list's row positions both index into it.
	 */
	private List<ApplicationLec> applications;
	
	// Pour chaque application, `true` si installé, `false` sinon.
	private Map<String, Boolean> applicationInstalls;

    /**
     * Holds the wheel, the title, the description and both buttons. Its visibility is the only
     * record of which mode is shown, and onOptionsItemSelected reads it to toggle.
     */
    private View wheelWrapperView;
	private AppsWheelView appsWheelView;
    private TextView appTitleText;
    private TextView appDescriptionText;
    private Button appOpenButton;
    private Button appMoreButton;
    
    private ListView appsList;
    
    private ImageLoader imageLoader;
    /**
     * Maps an icon URI to its wheel position, because the image callback receives only the URI and
     * must find the stone to update.
     */
    private HashMap<String, Integer> iconIndexWithUri;

    public static AppsWheelFragment build() {
        return new AppsWheelFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_appswheel, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Setup ImageLoader
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// Memory and disk caching let icons fetched for the wheel be reused when the list displays
		// the same URIs.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
            .cacheOnDisk(true)
			.build();
		// The configuration takes the application context, so the process-wide loader holds no
		// reference to this activity.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
		    .defaultDisplayImageOptions(defaultOptions)
		    .build();
		imageLoader.init(config);

        // Views are looked up here rather than in onCreateView, because getView() returns null
        // until onCreateView has returned.
        wheelWrapperView = getView().findViewById(R.id.wheelwrapper_view);
		appsWheelView = (AppsWheelView) getView().findViewById(R.id.wheel_view);
        appTitleText = (TextView) getView().findViewById(R.id.apptitle_text);
        appDescriptionText = (TextView) getView().findViewById(R.id.appdescription_text);
        appOpenButton = (Button) getView().findViewById(R.id.appopen_button);
        appMoreButton = (Button) getView().findViewById(R.id.appmore_button);
		
		appsList = (ListView) getView().findViewById(R.id.apps_list);

        // The screen always opens in list mode, and unlike showList this sends no tracking event.
        wheelWrapperView.setVisibility(View.GONE);
		appsList.setVisibility(View.VISIBLE);
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the toggle
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_appswheel, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_appsdisplay) {
            if (wheelWrapperView.getVisibility() == View.VISIBLE) {
                showList();
            } else {
                showWheel();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes install states, so after the user installs an app
        // from the store and comes back, its button switches from install to open.
        new GetApplicationsTask().execute();
    }
    
    /**
     * Both mode switches also send a page-view tracking event whose path names the mode shown.
     */
    public void showWheel() {
		wheelWrapperView.setVisibility(View.VISIBLE);
		appsList.setVisibility(View.GONE);
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/applications|roue").build());
    }
    
    public void showList() {
		wheelWrapperView.setVisibility(View.GONE);
		appsList.setVisibility(View.VISIBLE);
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/applications|liste").build());
    }
    
    /**
     * Chargement de la liste des applications. L'opération est réalisée en tâche de fond.
     */
    public class GetApplicationsTask extends AsyncTask<Void, Void, Void> {

        // Built in the background and handed to the fragment on the main thread, so the list and
        // the wheel never read a list or map that is being replaced.
        private List<ApplicationLec> loadedApplications;
        private Map<String, Boolean> loadedInstalls;
        // The application context outlives the screen, so a load still running after the user has
        // left it does not fail.
        private final Context context = getActivity().getApplicationContext();
        
        /**
         * Example: the service returns the host app, B (installed) and C (not installed). The loop
         * removes the host app and leaves a list of B and C with the map B=true, C=false.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this throws IOException, the fragment keeps its previous list. On the first
                // load that list is null, so onPostExecute shows the error dialog.
                loadedApplications = ApplicationsApi.loadApplications(context);
                
                // Vérifie si chaque application est installée sur le téléphone.
                loadedInstalls = new HashMap<>();
    		    PackageManager pm = context.getPackageManager();
    		    for (Iterator<ApplicationLec> iter = loadedApplications.iterator(); iter.hasNext();) {
                    ApplicationLec app = iter.next();
                    // Removing through the iterator avoids a ConcurrentModificationException. It
                    // also keeps wheel indexes and list rows aligned on the same shortened list.
                    if (app.id.equals(context.getPackageName())) {
                        iter.remove();
                    } else {
                        try {
                            // Only whether this throws NameNotFoundException matters; the returned
                            // info is discarded.
                            pm.getPackageInfo(app.id, PackageManager.GET_ACTIVITIES);
                            loadedInstalls.put(app.id, true);
                        } catch (PackageManager.NameNotFoundException e) {
                            loadedInstalls.put(app.id, false);
                        }
                    }
                }
            } catch (IOException e) {
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // The user may have left before the load finished. getString, getFragmentManager and
            // the views all need an attached fragment.
            if (!isAdded()) {
                return;
            }
            // Both fields are replaced together only on success, so applicationInstalls always has
            // an entry for each application in the list.
            if (loadedApplications != null) {
                applications = loadedApplications;
                applicationInstalls = loadedInstalls;
            }
            // The dialog appears only if no load has ever succeeded. A failed refresh after an
            // earlier success silently keeps the old list. Airplane mode selects the more specific
            // message.
            if (applications == null) {
				ErrorDialog.showDialog(getFragmentManager(), getString((Utility.isAirplaneModeOn(getActivity())) ? R.string.error_noconnection_airplanetext : R.string.appwheel_notavailable), false);
            } else {
			    updateWheel();
			    updateList();

                // These handlers read applications at click time, so they follow the newest list.
                // An index of -1 means no stone is selected, and then a click does nothing.
                appOpenButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (appsWheelView != null && appsWheelView.getIndexSelected() != -1) {
                            openOrInstallApplication(applications.get(appsWheelView.getIndexSelected()));
                        }
                    }
                });
                
                appMoreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (appsWheelView != null && appsWheelView.getIndexSelected() != -1) {
                            startActivity(new Intent(getContext(), AppInfoActivity.class).putExtra("app_id", applications.get(appsWheelView.getIndexSelected()).id));
                        }
                    }
                });
                // This lets the description view scroll long text inside its own bounds.
                appDescriptionText.setMovementMethod(new ScrollingMovementMethod());
                
            }
        }
    }
    
    /**
     * Refreshes the wheel's detail panel for the chosen application. The button label comes from
     * the install map filled by the last load.
     */
    protected void onSelectedApplicationChanged(ApplicationLec application) {
    	appTitleText.setText(application.title);
    	appDescriptionText.setText(application.description);
    	appOpenButton.setText(applicationInstalls.get(application.id) ? R.string.appwheel_ouvrir : R.string.appwheel_install);
    }
    
    protected void openOrInstallApplication(ApplicationLec application) {
    	if (applicationInstalls.get(application.id)) {
    		startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(application.id));
    	} else {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + application.id)));
    	}
    }
    
    /**
     * Hands the list to the wheel, then requests each icon asynchronously. Example: with icons u0
     * and u1 the map becomes u0→0 and u1→1, so when u1 arrives, stone 1 gets the bitmap and
     * postInvalidate schedules a redraw.
     */
    private void updateWheel() {
        if (applications != null) {
            appsWheelView.setApplications(AppsWheelFragment.this, applications);
            iconIndexWithUri = new HashMap<>();
            for (int i = 0; i < applications.size(); i++) {
                String sUrl = applications.get(i).icon;
                iconIndexWithUri.put(applications.get(i).icon, i);
                imageLoader.loadImage(sUrl, new SimpleImageLoadingListener() {
                    
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        int stoneIndex = iconIndexWithUri.get(imageUri);
                        appsWheelView.updateBitmapStone(stoneIndex, loadedImage);
                        appsWheelView.postInvalidate(); // REFRESH
                    }

                    
                });
            }
        }
    }
    
    private void updateList() {
    	// A new adapter per load, rather than a change notification, makes the list show the newly
    	// swapped list object.
    	appsList.setAdapter(new ApplicationsAdapter(applications));
    }
    
    private class ApplicationsAdapter extends BaseAdapter {
    	
    	private List<ApplicationLec> apps;
    	private LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
    	
    	public ApplicationsAdapter(List<ApplicationLec> applications) {
    		apps = applications;
    	}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so they are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
	        // Rows are inflated and searched with findViewById only once. Recycled rows get their
	        // views back from the holder stored in the tag.
	        if(convertView==null) {
	        	vi = layoutInflater.inflate(R.layout.item_app, parent, false);

	        	holder = new ViewHolder();
	        	holder.icon = (ImageView) vi.findViewById(R.id.icon_image);
	        	holder.title = (TextView) vi.findViewById(R.id.title_text);
	        	holder.description = (TextView) vi.findViewById(R.id.description_text);
	        	holder.open = (Button) vi.findViewById(R.id.open_button);
	        	holder.more = (Button) vi.findViewById(R.id.more_button);

	        	vi.setTag(holder);
	        } else {
	        	holder=(ViewHolder)vi.getTag();
	        }
	        
	    	// Captured as final so each row's click handlers act on the application bound to that
	    	// row at this moment.
	    	final ApplicationLec app = apps.get(position);

            // The loader binds this request to the ImageView, so a recycled row shows the icon of
            // its current application.
            imageLoader.displayImage(app.icon, holder.icon);
	        holder.title.setText(app.title);
	        holder.description.setText(app.description);
	        // Handlers and labels are set again on every bind, because a recycled row may now show
	        // a different application.
	        holder.open.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOrInstallApplication(app);
				}
			});
	    	holder.open.setText(applicationInstalls.get(app.id) ? R.string.appwheel_ouvrir : R.string.appwheel_install);
	    	holder.more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getContext(), AppInfoActivity.class).putExtra("app_id", app.id));
				}
			});
	        
			return vi;
		}
		
		/**
		 * Caches one row's child views so binding a row avoids repeated lookups.
		 */
		public class ViewHolder {
			public ImageView icon;
			public TextView title;
			public TextView description;
	    	public Button open;
	    	public Button more;
		}
    	
    }
}
