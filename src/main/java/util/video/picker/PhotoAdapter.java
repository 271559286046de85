/*
 * Supplies grid cells for a list of PhotoAndVideo items. Each cell shows a Glide-loaded thumbnail,
 * a duration label for videos, and selection highlight views. Cells are recycled through
 * ViewHolder, which remembers the bound path so a recycled view showing the same item is not
 * reloaded. Selection highlighting is reapplied on every bind.
 */
package util.video.picker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenjoy.videoeditor.R;

import java.util.List;

import util.TimeUtils;

public class PhotoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PhotoAndVideo> photos;
    /**
     * Eight placeholder backgrounds cycled by position; for example, position 10 uses index 10 % 8
     * = 2.
     */
    private int[] bgColors = {R.drawable.main_video_item_bg_color_one, R.drawable.main_video_item_bg_color_two,
            R.drawable.main_video_item_bg_color_three,R.drawable.main_video_item_bg_color_four,
            R.drawable.main_video_item_bg_color_five,R.drawable.main_video_item_bg_color_six,
            R.drawable.main_video_item_bg_color_seven, R.drawable.main_video_item_bg_color_eight};

    private Context context;
    public PhotoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Reports an empty grid until setPhotos has supplied a list.
        return photos != null ? photos.size() : 0 ;
    }

    public PhotoAndVideo getPhoto(int position) {
        // Returns null only while no list is set; an out-of-range position fails inside List.get.
        return photos != null ? photos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }  else {
            holder = (ViewHolder) convertView.getTag();
        }
        final int bgIndex = position % bgColors.length;
        PhotoAndVideo photo = getPhoto(position);
        // Reloads only when the path differs from what this holder last showed. The old image is
        // cleared and the placeholder background set first, so stale content does not appear while
        // Glide loads.
        if(!TextUtils.equals(holder.boundPath, photo.getPath())) {
            holder.thumbnail.setImageResource(0);
            holder.thumbnail.setBackgroundResource(bgColors[bgIndex]);
            holder.boundPath = photo.getPath();
            Glide.with(context).load(holder.boundPath).into(holder.thumbnail);
            if(photo.isVideo()){
                holder.durationView.setText(TimeUtils.formatDuration(photo.getDuration()));
            } else {
                holder.durationView.setText("");
            }
        }

        // Checked on every bind because selection can change without the path changing.
        if(photo.isSelected()) {
            holder.imageBg.setVisibility(View.VISIBLE);
            holder.border.setVisibility(View.VISIBLE);
        } else {
            holder.imageBg.setVisibility(View.GONE);
            holder.border.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Keeps the caller's list rather than a copy, so selection flags changed by the fragment show
     * up after the next notify.
     */
    public void setPhotos(List<PhotoAndVideo> photos){
        this.photos = photos;
        notifyDataSetChanged();
    }

    class ViewHolder {
        private ImageView thumbnail;
        private View imageBg;
        private View border;
        private TextView selectIndexView;
        private TextView durationView;
        /**
         * Path most recently loaded into this holder; null until the first bind.
         */
        private String boundPath;

        public ViewHolder(View view) {
            thumbnail = view.findViewById(com.zenjoy.http.R.id.image);
            selectIndexView = view.findViewById(R.id.select_index);
            durationView = view.findViewById(R.id.video_duration);
            imageBg = view.findViewById(R.id.image_bg);
            border = view.findViewById(R.id.image_border);
        }
    }
}
