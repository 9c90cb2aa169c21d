/*
 * Shows Tokyo-area rain radar frames, with buttons to step between them. refresh runs
 * LoadDataAsyncTask, which downloads a script index and parses it into MyData entries holding each
 * frame's time and image URL. setData and the navigation methods update the time text, then run
 * SetDataAsyncTask to layer a base map, a mask and the selected frame into one bitmap. The two
 * tasks share myDataList, currentIndex, loadResult and viewHolder with the card. Picasso
 * prefetching warms the cache so that later blocking loads of the same URLs return sooner.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class TokyoAmeshCard extends Card {
	/**
	 * One radar frame; fetch only downloads its image into Picasso's cache and displays nothing.
	 */
	static class MyData {
		int month = 0;
		int day = 0;
		int hour = 0;
		int min = 0;
		String url = null;
		MyData(int month, int day, int hour, int min, String url) {
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.min = min;
			this.url = url;
		}
		
		void fetch(Context context) {
			Picasso.with(context).load(url).fetch();
		}
	}
	
	protected ArrayList<MyData> myDataList = new ArrayList<>();
	protected int currentIndex = 0;
	
	protected View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setDataPrevious();
		}
	};

	protected View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setDataNext();
		}
	};

	TokyoAmeshCard(Context context, CardListener cardListener) {
		super(context, cardListener);

		cardType = TYPE_TOKYO_AMESH;
		refreshDelayMin = 20;
	}
	
	@Override
	void bindView(CardListAdapter.ViewHolder viewHolder) {
		super.bindView(viewHolder);
		
		// Each bind starts again at index 0, the frame the next button moves toward.
		currentIndex = 0;

		setData();
		
		CardListAdapter.ViewHolderTokyoAmesh viewHolderTokyoAmesh = (CardListAdapter.ViewHolderTokyoAmesh)viewHolder;
		viewHolderTokyoAmesh.bPrevious.setOnClickListener(previousButtonOnClickListener);
		viewHolderTokyoAmesh.bNext.setOnClickListener(nextButtonOnClickListener);
	}

	@Override
	void refresh() {
		super.refresh();
		new LoadDataAsyncTask().execute();
	}
	
	@Override
	protected boolean setData() {
		CardListAdapter.ViewHolderTokyoAmesh viewHolderTokyoAmesh = (CardListAdapter.ViewHolderTokyoAmesh)viewHolder;

		// When the base class reports nothing to show, the time is hidden and the image cleared.
		if (!super.setData()) {
			viewHolderTokyoAmesh.tvTime.setVisibility(View.GONE);
			viewHolderTokyoAmesh.ivMain.setImageDrawable(null);
			return false;
		}
		
		viewHolderTokyoAmesh.tvTime.setVisibility(View.VISIBLE);
		MyData myData = myDataList.get(currentIndex);
		
		viewHolderTokyoAmesh.tvTime.setText(myData.month + "月" + myData.day + "日" + myData.hour + "時" + myData.min + "分");
		// The time text changes at once, while the composite image is built off the main thread.
		new SetDataAsyncTask().execute();
		
		// Every frame is prefetched so that stepping through them can use cached images.
		fetchAll();
		
		return true;
	}

	protected void setDataPrevious() {
		CardListAdapter.ViewHolderTokyoAmesh viewHolderTokyoAmesh = (CardListAdapter.ViewHolderTokyoAmesh)viewHolder;

		// Previous moves to a higher index; at the last index a message is shown and nothing
		// changes.
		if (currentIndex < myDataList.size()-1) {
			currentIndex ++;
			MyData myData = myDataList.get(currentIndex);
			viewHolderTokyoAmesh.tvTime.setText(myData.month + "月" + myData.day + "日" + myData.hour + "時" + myData.min + "分");
			new SetDataAsyncTask().execute();

			// Prefetches the frame one further step in the same direction.
			fetchPrevious();
		} else {
			cardListener.onCardShowMessage(instance, "これ以上前のデータはありません");
		}
	}
	
	protected void setDataNext() {
		CardListAdapter.ViewHolderTokyoAmesh viewHolderTokyoAmesh = (CardListAdapter.ViewHolderTokyoAmesh)viewHolder;

		// Next moves to a lower index; at index 0 a message is shown instead.
		if (currentIndex > 0) {
			currentIndex --;
			MyData myData = myDataList.get(currentIndex);
			viewHolderTokyoAmesh.tvTime.setText(myData.month + "月" + myData.day + "日" + myData.hour + "時" + myData.min + "分");
			new SetDataAsyncTask().execute();
			
			fetchNext();
		} else {
			cardListener.onCardShowMessage(instance, "最新のデータです");
		}
	}

	private void fetchAll() {
		for (MyData myData : myDataList) {
			myData.fetch(context);
		}

		Picasso.with(context).load("https://tokyo-ame.jwa.or.jp/map/map000.jpg").fetch();
		Picasso.with(context).load("https://tokyo-ame.jwa.or.jp/map/msk000.png").fetch();
	}
	
	private void fetchDefault() {
		myDataList.get(0).fetch(context);
	}
	
	private void fetchPrevious() {
		if (currentIndex < myDataList.size()-1) {
			myDataList.get(currentIndex+1).fetch(context);
		}
	}
	
	private void fetchNext() {
		if (currentIndex > 0) {
			myDataList.get(currentIndex-1).fetch(context);
		}
	}
	
	// Makes black, near-black and white pixels transparent so the overlay shows the map beneath
	private static Bitmap eraseBackground(Bitmap input) {
	    int width  = input.getWidth();
	    int height = input.getHeight();
	 
	    // Writing goes to a mutable ARGB_8888 copy with alpha enabled, so transparent pixels are
	    // kept and the input bitmap is not modified.
	    Bitmap output = input.copy(Bitmap.Config.ARGB_8888, true);
	    output.setHasAlpha(true);
	    
	    int[] pixels = new int[width * height];
	    // Pixels are read from the input with a stride of one row width, then written back to the
	    // copy.
	    input.getPixels(pixels, 0, width, 0, 0, width, height);
	 
	    for (int i = 0; i < pixels.length; i++) {
	        if (pixels[i] == 0xFF000001 || pixels[i] == 0xFF000000 || pixels[i] == 0xFFFFFFFF) {
	            pixels[i] = Color.TRANSPARENT;
	        }
	    }
	 
	    output.setPixels(pixels, 0, width, 0, 0, width, height);
	 
	    return output;
	}

	@Override
	String getTitle() {
		return "東京アメッシュ";
	}

	@Override
	Preference getPreference() {
		return super.getPreference();
	}

	@Override
	void setPreference(Preference data) {
		super.setPreference(data);
	}
	
	static boolean isCovered(int prefecture) {
		// Only codes 16 to 20 inclusive count as covered, so 15 and 21 both return false.
		return (prefecture >= 16 && prefecture <= 20);
	}
	
	protected class LoadDataAsyncTask extends AsyncTask<Void,Void,Void> {
		// Filled off the main thread and handed to the card in onPostExecute.
		private final ArrayList<MyData> loadedDataList = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			// Marks the card as loading and redraws before the network request starts.
			loading = true;
			if (cardListener != null) {
				cardListener.onCardContentsChanged(instance);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url="https://tokyo-ame.jwa.or.jp/scripts/mesh_index.js";
			String indexData = httpGetString(url);
			
			// A null result counts as a failed download; onPostExecute still replaces the list
			// with the empty one.
			if (indexData == null) {
				loadResult = false;
				return null;
			}

			// Keep only the contents of the array literal in the script
			indexData = Pattern.compile("^.*\\[").matcher(indexData).replaceFirst("");
			indexData = Pattern.compile("].*$").matcher(indexData).replaceFirst("");
			
			// Each element is expected to be a quoted 12-digit time string: characters 4 to 11
			// give month, day, hour and minute, two digits each, and the first four are skipped.
			String[] indexArray = indexData.split("\\s*,\\s*");
			// The last element of the split is never parsed.
			for (int i = 0 ; i < indexArray.length-1 ; i++) {
				String element = indexArray[i];
				// Quotes are removed first so that the substring offsets start at the first digit.
				element = Pattern.compile("\"").matcher(element).replaceAll("");
				
				int month = Integer.parseInt(element.substring(4,  6));
				int day   = Integer.parseInt(element.substring(6,  8));
				int hour  = Integer.parseInt(element.substring(8,  10));
				int min   = Integer.parseInt(element.substring(10, 12));

				String elementUrl = "https://tokyo-ame.jwa.or.jp/mesh/000/" + element + ".gif";
				
				loadedDataList.add(new MyData(month, day, hour, min, elementUrl));
			}

			if (loadedDataList.size() == 0) {
				loadResult = false;
			} else {
				loadResult = true;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The list is replaced on the main thread before the context check, so it changes even
			// when the task returns early.
			myDataList = loadedDataList;
			if (context == null) {
				return;
			}
	        
			fetchAll();
	        
			loading = false;
			if (cardListener != null) {
				cardListener.onCardContentsChanged(instance);
			}
		}
	}
	
	protected class SetDataAsyncTask extends AsyncTask<Void,Void,Void> {
		Bitmap bmMap = null;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bitmap bmTokyoAmeshMap, bmTokyoAmeshMsk, bmTokyoAmeshData, bmTokyoAmeshDataErased; 

			try {
				bmTokyoAmeshMap = Picasso.with(context).load("https://tokyo-ame.jwa.or.jp/map/map000.jpg").get();
				bmTokyoAmeshMsk = Picasso.with(context).load("https://tokyo-ame.jwa.or.jp/map/msk000.png").get();
				// Picasso's get blocks and is not allowed on the main thread, so the three images
				// are loaded here; the frame shown is the one at currentIndex when this runs.
				bmTokyoAmeshData = Picasso.with(context).load(myDataList.get(currentIndex).url).get();
			} catch (IOException e) {
				loadResult = false;
				return null;
			}

			bmTokyoAmeshDataErased = eraseBackground(bmTokyoAmeshData);
			// Layers are drawn at the origin of a 770 by 480 canvas in order (map, mask, then
			// radar), so each later layer covers the earlier ones.
			bmMap = Bitmap.createBitmap(770, 480, Bitmap.Config.ARGB_8888);
			Canvas cBmMap = new Canvas(bmMap);

			cBmMap.drawBitmap(bmTokyoAmeshMap, 0, 0, null);
			cBmMap.drawBitmap(bmTokyoAmeshMsk, 0, 0, null);
			cBmMap.drawBitmap(bmTokyoAmeshDataErased, 0, 0, null);
			bmMap = resizeImage(bmMap);

			loadResult = true;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The card may have been unbound while the images were loading.
			if (viewHolder == null) {
				return;
			}

			// On failure the previous image stays, and showLoadResult reports the outcome.
			if (loadResult) {
				((CardListAdapter.ViewHolderTokyoAmesh)viewHolder).ivMain.setImageBitmap(bmMap);
			}
			
            showLoadResult();
		}
	}
}
