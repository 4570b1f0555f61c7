/*
 * Supplies a list view with one row per VideoEntry, plus a trailing shared "more" row when more
 * data is flagged. The size the list sees changes only in notifyDataSetChanged: addItem calls it,
 * but setEntries and setHasMoreData do not. getView fills a row with text, rating, thumbnail and a
 * status line coloured by state, and returns the "more" view for any position past the entries.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VideoEntryAdapter extends BaseAdapter{
	static final boolean DEBUG = false;
	/**
	 * The constructor swaps in the caller's list, so the caller and addItem write into the same
	 * list.
	 */
	List<VideoEntry> entries = new ArrayList<VideoEntry>();
	LinearLayout more;
	Context context;
	LayoutInflater inflater;
	int rowHeight = 0;
	boolean hasMoreData = false;
	
	public VideoEntryAdapter(Context context, List<VideoEntry> entries){
		this.context = context;
		this.entries = entries;
		inflater = LayoutInflater.from(context);
		//add the 'more' button on the bottom
		more = (LinearLayout) inflater.inflate(R.layout.more, null, false);
	}
	
	/**
	 * The count the list was last told of: the feed threads add entries off the UI thread, and
	 * the list must not see them before the notify that follows.
	 */
	int count = 0;

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recounting before the base call lets observers ask for rows with the new size.
		count = countEntries();
		super.notifyDataSetChanged();
	}

	/**
	 * Example: 20 entries with hasMoreData true gives 21, the last slot being the "more" row.
	 */
	int countEntries() {
		if(entries!=null){
			if(hasMoreData)
				//add one extra space, the 'more' view will occupy this space
				return entries.size()+1;
			else
				return entries.size();
		}
		else return 0;
	}
	
	/**
	 * Only stores the flag; getCount keeps its old value until notifyDataSetChanged runs.
	 */
	public void setHasMoreData(boolean hasMoreData){
		if(this.hasMoreData!=hasMoreData){
			this.hasMoreData = hasMoreData;
		}
		
	}

	@Override
	public Object getItem(int position) {
		if(position<entries.size()){
			return entries.get(position);
		}else if(entries.size() > 0){
			return more;
		}
		else return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(VideoEntry entry) {
		entries.add(entry);
		this.notifyDataSetChanged();
	}

	public void setEntries(List<VideoEntry> entries) {
		// Neither recounts nor notifies, so notifyDataSetChanged must follow.
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		
		if(position<entries.size()){
			VideoEntry entry = entries.get(position);
			
			if( convertView == null ){
				
				view = (LinearLayout) inflater.inflate(R.layout.entry, parent, false);
				
			}else if(convertView == more) {
				
				view = (LinearLayout) inflater.inflate(R.layout.entry, parent, false);
				
			}else {
				view = (LinearLayout) convertView;
			}

			TextView title = ((TextView) view.findViewById(R.id.title));
			title.setText(entry.title);
			TextView description = ((TextView) view.findViewById(R.id.description));
			
			
			
			description.setTextColor(Color.LTGRAY);
			description.setText(entry.description);
			TextView duration = ((TextView) view.findViewById(R.id.duration));
			duration.setText(Utility.secondsToTime(entry.duration));
			
			TextView duration2 = ((TextView) view.findViewById(R.id.duration2));
			if(entry.state == 0){
				duration2.setTextColor(Color.LTGRAY);
				duration2.setText(entry.author);//show the author as duration2, it is better
			}else if(entry.state==1){
				duration2.setTextColor(Color.YELLOW);
				duration2.setText(context.getResources().getText(R.string.searching).toString());
			}else if(entry.state==2 && entry.downloadedBytes < entry.mediaLen){
				duration2.setTextColor(Color.YELLOW);
				duration2.setText(
						context.getResources().getText(R.string.downloadingState).toString()+" "+
				String.valueOf(entry.downloadedBytes * 100 / entry.mediaLen)+"%");
			}else if(entry.state==3){
				duration2.setTextColor(Color.RED);
				duration2.setText(context.getResources().getText(R.string.completed));
			}else if(entry.state==4){
				duration2.setTextColor(Color.YELLOW);
				duration2.setText(context.getResources().getText(R.string.converting).toString());
			}else{
				duration2.setTextColor(Color.YELLOW);
				duration2.setText(context.getResources().getText(R.string.searching));
			}
			
			
			RatingBar rating = ((RatingBar) view.findViewById(R.id.rating));
			rating.setMax(5);
			rating.setNumStars(5);
			rating.setRating(entry.rating);
			
			ImageView thumbnail = ((ImageView) view.findViewById(R.id.thumbnail));
			// A row without a loaded bitmap gets the app drawable, which also replaces any image
			// left from a recycled row.
			if(entry.thumbnail==null)
				thumbnail.setImageResource(R.drawable.youtube_downloader);
			else 
				thumbnail.setImageBitmap(entry.thumbnail);
		}else{
			view = more;
		}
		return view;
	}	

	
}
