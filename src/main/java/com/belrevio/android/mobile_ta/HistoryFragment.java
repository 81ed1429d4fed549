/*
 * Shows the user's check-in and check-out history as an endlessly scrolling list.
 * RequestCheckHistoryTask fetches pages of checks from WebService in the background and adds them
 * to the shared checks list. CheckHistoryArrayAdapter renders that list with one extra loading row
 * at the end while more pages may exist. Scrolling that loading row into view starts the next
 * page, while the refresh action, resuming with an empty list, or low memory start again from
 * START_INDEX. The isRequestHistory flag keeps one history request running at a time, and the
 * refresh action item shows a progress view while it is set.
 */
package com.belrevio.android.mobile_ta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class HistoryFragment extends ListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	private Context context;
	private WebService webService;
	
	/**
	 * The same list instance is handed to the adapter, so changes made here appear once
	 * dataUpdated notifies it.
	 */
	private ArrayList<Check> checks;
	private CheckHistoryArrayAdapter adapter;
	
	/**
	 * Inflated once and reused for the loading row position; its "loading_layout" tag keeps
	 * getView from reusing it as a check row.
	 */
	private View loadingRow;
	private ImageLoader imageLoader;
	/**
	 * Decoded once and shared by every row showing that check type.
	 */
	private Bitmap  checkInIcon, checkOutIcon;
	
	/**
	 * isReachLastItem is set when the last page came back short, and it hides the loading row.
	 * isRequestHistory is true from the start of a history request until that request's
	 * onPostExecute runs.
	 */
	private boolean isReachLastItem, isRequestHistory;
	
	/**
	 * Page size; a reply with fewer checks than this marks the end of the history.
	 */
	private final int FETCH_AMOUNT = 10;
	/**
	 * onPostExecute treats a request starting here as a refresh that clears the list.
	 */
	private final int START_INDEX = 1;
	/**
	 * Stays null until onCreateOptionsMenu runs, and setRefreshActionButtonState does nothing
	 * until then.
	 */
	private Menu optionsMenu;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // action bar menu behavior
        setHasOptionsMenu(true);
        
        context = getActivity();
        
        getListView().setBackgroundColor(0xFF324F85);
        
        checks = new ArrayList<Check>();        
        adapter = new CheckHistoryArrayAdapter(getActivity(), checks);        
        setListAdapter(adapter);
        getListView().setOnScrollListener(this);
        getListView().setOnItemClickListener(this);
        webService = new WebService(getActivity());
        getListView().setDividerHeight(0);
        
        isReachLastItem = false;
        isRequestHistory = false;
        
        
		// Images downloaded by the loader are kept in this directory with no size limit, under
		// file names made from hash codes.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "MobileTACache");
		if(!cacheDir.exists()){
		    cacheDir.mkdir();
		}
	
		// Three download threads take tasks in first-in first-out order, and only one size of each
		// image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPoolSize(3)
			.denyCacheImageMultipleSizesInMemory()
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		checkInIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.checkin_type);
		checkOutIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.checkout_type);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// An empty list means nothing has loaded yet or the last fetch failed, so a refresh is
		// tried again each time the fragment resumes.
		if(checks.size() == 0) {
			refreshHistory();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// clear data
		checks.clear();
		// Notifying before the refresh empties the list on screen at once; refreshHistory does
		// nothing if a request is already running.
		dataUpdated();
		refreshHistory();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// add the custom view to the action bar
		optionsMenu = menu;
    	inflater.inflate(R.menu.history_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {	    
	    	case R.id.history_refresh_button:
	    		if(!isRequestHistory) {
	    			refreshHistory();
	    			return true;
	    		}
	    		// a request is already running: fall through to the default handling
	    	default:
	    		return super.onOptionsItemSelected(item);
	    	}
	}
	
	private void refreshHistory() {
		if(!isRequestHistory) {
			isRequestHistory = true;
			setRefreshActionButtonState(true);
			
			// Asks for entries START_INDEX through FETCH_AMOUNT, so onPostExecute replaces the
			// list with the first page.
			new RequestCheckHistoryTask(getActivity(), START_INDEX, FETCH_AMOUNT).execute();
		}
	}
	
	public void setRefreshActionButtonState(final boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu.findItem(R.id.history_refresh_button);
			if (refreshItem != null) {
				if (refreshing) {
					// While refreshing, the refresh item's icon is replaced by the progress
					// layout; setting null restores the icon.
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}
	
	// Listeners
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position just past the last visible row. With ten checks loaded and the loading row at
		// position 10, seeing rows 5 to 10 gives 5 + 6 = 11 = checks.size() + 1, which starts the
		// next page. Once isReachLastItem hides the loading row, getCount is checks.size(), so
		// this can no longer match.
		int lastItem = firstVisibleItem + visibleItemCount;
		if( totalItemCount != 0) {
			if(lastItem == checks.size()+1 ) {
				if(!isRequestHistory) {
					isRequestHistory = true;
					setRefreshActionButtonState(true);
					
					// With ten checks loaded this asks for 11 through 20; because startIndex is
					// not START_INDEX, onPostExecute appends the result.
					new RequestCheckHistoryTask(getActivity(), checks.size()+1, checks.size() + FETCH_AMOUNT).execute();
				}
			}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The trailing loading row has no check.
		Check check = position < checks.size() ? checks.get(position) : null;
		if(check != null) {
			// open CheckMapActivity
			Intent intent = new Intent(getActivity(), CheckMapActivity.class);
			// CheckMapActivity receives only the coordinates of the tapped check.
			intent.putExtra("latitude", check.getLatitude());
			intent.putExtra("longitude", check.getLongitude());
			startActivity(intent);
		}
		
	}
	
	/**
	 * Must run on the UI thread after any change to checks, so the row count from getCount stays
	 * in step with the list.
	 */
	public void dataUpdated() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Renders the check rows plus the loading row, using the fragment's isReachLastItem,
	 * loadingRow, icons and imageLoader.
	 */
	public class CheckHistoryArrayAdapter extends ArrayAdapter<Check> {
		  private final Context context;
		  private final ArrayList<Check> checks;
		 
		  public CheckHistoryArrayAdapter(Context context, ArrayList<Check> checks) {
		    super(context, R.layout.check_row_layout, checks);
		    this.context = context;
		    this.checks = checks;
		  }
		  
		  /**
		   * With three checks this returns 4 while more may come and 3 once the end is reached. An
		   * empty list returns 0, so no loading row shows before the first page arrives.
		   */
		  public int getCount() {
			  if(checks != null && checks.size() > 0) {
				  if(isReachLastItem) {
					  return checks.size();	  
				  } else {
					  return checks.size()+1;
				  }
			  } else {
				  return 0;
			  }
		  }
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  View rowView = null;
			  // Position checks.size() exists only when getCount added the loading row.
			  if(position == checks.size()) {
				  // loading row
				  if(loadingRow == null) {
					  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					  loadingRow = inflater.inflate(R.layout.check_loading_row_layour, parent, false);
			    	  loadingRow.setTag("loading_layout");
				  }
				  rowView = loadingRow;
			  } else {
				  rowView = convertView;
			    
			    // A recycled view may be the loading row, which lacks the check row's child views,
			    // so a fresh check row is inflated instead.
			    if(rowView == null || rowView.getTag().equals("loading_layout")) {
			    	// create a new view
			    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	rowView = inflater.inflate(R.layout.check_row_layout, parent, false);
			    	rowView.setTag("row_layout");
			    }
			   
			    final Check check = checks.get(position);
			    
			    ImageView typeImageView = (ImageView)rowView.findViewById(R.id.check_row_type_image_view);
			    if(check.getCheckType() == CheckTypeEnum.CHECK_IN) {
			    	// load new checkin icon
			    	typeImageView.setImageBitmap(checkInIcon);
			    } else if(check.getCheckType() == CheckTypeEnum.CHECK_OUT) {
					// load new checkout icon
			    	typeImageView.setImageBitmap(checkOutIcon);
			    }
			    
			    TextView timeTextView = (TextView)rowView.findViewById(R.id.check_row_time_text_view);
			    timeTextView.setText(check.getDateTimeText());
			    
			    TextView locationTextView = (TextView)rowView.findViewById(R.id.check_row_location_text_view);
			    locationTextView.setText(check.getLocationName());
			    
			    TextView commentTextView = (TextView)rowView.findViewById(R.id.check_row_comment_text_view);
			    commentTextView.setText(check.getComment());
			    
			    // load photo
			    final ImageButton checkPhotoButton = (ImageButton)rowView.findViewById(R.id.check_row_photo_button);
			    // Clears any photo a recycled row still shows from an earlier check. The tag
			    // records which check this button now belongs to, for the loader callback below.
			    checkPhotoButton.setImageBitmap(null);
			    checkPhotoButton.setTag(check);
			    checkPhotoButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Until a photo has been loaded onto the check, a tap does nothing.
						if(check.getPhoto() != null) {
							Bitmap photo = check.getPhoto();
						    ByteArrayOutputStream stream = new ByteArrayOutputStream();
						    // The bitmap is passed to CheckPhotoActivity as full-quality JPEG
						    // bytes under the "mobile_ta_check_photo" extra.
						    photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						    byte[] byteArray = stream.toByteArray();
						
							// open image preview activity
						    Intent intent = new Intent(getActivity(), CheckPhotoActivity.class);
						    intent.putExtra("mobile_ta_check_photo", byteArray);
		    				startActivity(intent);
						}
						
					}
				});
			    
				// Once a photo is stored on the check, later binds reuse it without loading it
				// again.
				if(check.getPhoto() != null) {
					checkPhotoButton.setImageBitmap(check.getPhoto());
				}else {
					imageLoader.loadImage(check.getPhotoURL(), new SimpleImageLoadingListener() {
					    @Override
					    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					    	// bind image
					    	check.setPhoto(loadedImage);
					    	// The row may show another check by now.
					    	if(checkPhotoButton.getTag() == check) {
					    		checkPhotoButton.setImageBitmap(loadedImage);
					    	}
					    	
					    	// remove cached image
					    	new RequestRemoveImageTask(check.getPhotoCacheID()).execute();
					    }
					    @Override
					    public void onLoadingCancelled(String imageUri, View view) {
					    	// Cancelled loads are only logged; the check keeps no photo, so the
					    	// next bind tries again.
					    	Log.e("Cancel image:", imageUri);
					    }
					});
				}
			  }
		    return rowView;
		  }
	}
	
	/**
	 * Fetches checks startIndex through endIndex off the UI thread, then merges them into checks
	 * in onPostExecute on the UI thread.
	 */
	public class RequestCheckHistoryTask extends AsyncTask<Void, Void, ArrayList<Check>> {
		private Context context;
		private int startIndex, endIndex;
		
		
		public RequestCheckHistoryTask(Context context, int startIndex, int endIndex) {
			this.context = context;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}
			
		@Override
	    protected ArrayList<Check> doInBackground(Void... v) {
			
			ArrayList<Check> fetchedChecks = null;
			
			// Any exception leaves the result null, and onPostExecute then leaves the list
			// unchanged and says so.
			try {
				fetchedChecks =  webService.getCheckHistory(startIndex, endIndex);
			} catch(Exception e) {
				
			}

	        return fetchedChecks;
	        
	    }
		
	    protected void onPostExecute(ArrayList<Check> fetchedChecks) {
	        // update UI
	    	if(fetchedChecks != null) {
	    		// A short page means no more data, so the loading row is removed; a full one, after a
	    		// refresh too, brings it back.
	    		isReachLastItem = fetchedChecks.size() < FETCH_AMOUNT;
	    		// A request starting at START_INDEX is a refresh, so it replaces the list rather than
	    		// appending to it.
	    		if(startIndex == START_INDEX) {
	    			checks.clear();
	    		}
	    		// Added after any clear, so a refresh shows only the new page.
	    		checks.addAll(fetchedChecks);
	    		dataUpdated();
	    	} else {
	    		Toast.makeText(context, "Cannot load the history.", Toast.LENGTH_SHORT).show();
	    	}
	    	// The spinner and the request flag are cleared whether or not the fetch returned data.
	    	isRequestHistory = false;
	    	setRefreshActionButtonState(false);
	    }
	}
	
	/**
	 * Asks the server to drop an image by its cache ID once the photo has been loaded on the
	 * device; the true or false result goes unused.
	 */
	public class RequestRemoveImageTask extends AsyncTask<Void, Void, Boolean> {
		
		private String imageCacheID;
		
		public RequestRemoveImageTask(String imageCacheID) {
			this.imageCacheID = imageCacheID;
		}
			
		@Override
	    protected Boolean doInBackground(Void... v) {
			
			try {
				webService.requestRemovingImage(imageCacheID);				
			} catch(Exception e) {
				// Any failure only turns into a false result.
				return false;
			}

	        return true;
	    }
		
	    protected void onPostExecute(Boolean result) {
	    }
	}
}
