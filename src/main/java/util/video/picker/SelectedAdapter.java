/*
 * Binds the selected media list into a horizontal strip of thumbnails. Each row shows its image
 * with Glide over a placeholder colour; video rows also show a duration and an edit button. Delete
 * and edit clicks go to listeners that the owning fragment sets. The adapter keeps a reference to
 * the caller's list rather than its own copy.
 */
package util.video.picker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenjoy.videoeditor.R;

import java.util.List;

import util.TimeUtils;

public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.ItemHolder> {

    private Context context;

    private List<PhotoAndVideo> items;

    private LayoutInflater inflater;

    private OnItemActionListener deleteListener;

    private OnItemActionListener editListener;

    /**
     * Placeholder backgrounds are cycled by position; with eight entries, position 10 gives 10 % 8
     * = 2, the third colour.
     */
    private int[] bgColors = {
            R.drawable.main_video_item_bg_color_one,
            R.drawable.main_video_item_bg_color_two,
            R.drawable.main_video_item_bg_color_three,
            R.drawable.main_video_item_bg_color_four,
            R.drawable.main_video_item_bg_color_five,
            R.drawable.main_video_item_bg_color_six,
            R.drawable.main_video_item_bg_color_seven,
            R.drawable.main_video_item_bg_color_eight,
    };

    public SelectedAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        bindHolder(holder, position);
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.selected_list_item, parent, false));
    }

    public void bindHolder(final ItemHolder holder, final int position) {

        int bgRes = position % bgColors.length;

        final PhotoAndVideo photo = items.get(position);
        // Image, placeholder, duration and edit visibility are reset only when the holder's path
        // changes, so rebinding the same item does not start another Glide load.
        if (!TextUtils.equals(holder.boundPath, photo.getPath())) {
            // Clears the recycled holder's old picture so it does not show while the new one
            // loads.
            holder.thumbnail.setImageResource(0);
            holder.thumbnail.setBackgroundResource(bgColors[bgRes]);
            holder.boundPath = photo.getPath();

            Glide.with(context)
                    .load(holder.boundPath)
                    .centerCrop()
                    .into(holder.thumbnail);
            // The edit button is kept INVISIBLE rather than GONE for photos, so the row layout
            // keeps the same size.
            if (photo.isVideo()) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.durationText.setText(TimeUtils.formatDuration(photo.getDuration()));
            } else {
                holder.editButton.setVisibility(View.INVISIBLE);
                holder.durationText.setText("");
            }
        }

        // Listeners are set again on every bind because they capture this bind's position; the
        // size check avoids an out-of-range get if the list has shrunk since the bind.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null && position < items.size()) {
                    deleteListener.onAction(holder.itemView, items.get(position));
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editListener != null && position < items.size()) {
                    editListener.onAction(holder.itemView, items.get(position));
                }
            }
        });

        // The connector icon sits between thumbnails, so the last item hides it.
        if (position == items.size() - 1) {
            holder.connectIcon.setVisibility(View.GONE);
        } else {
            holder.connectIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // Before setItems has been called the list is null and the strip is empty.
        return (items != null) ? items.size() : 0;
    }

    /**
     * Stores the reference it is given, so later changes the caller makes to that list show up at
     * the next bind.
     */
    public void setItems(List<PhotoAndVideo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setDeleteListener(OnItemActionListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setEditListener(OnItemActionListener editListener) {
        this.editListener = editListener;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * Path last loaded into this holder, compared in bindHolder to detect a real change of
         * item.
         */
        String boundPath;
        ImageView thumbnail;
        TextView durationText;
        ImageView deleteButton;
        ImageView editButton;
        ImageView connectIcon;

        public ItemHolder(View view) {
            super(view);
            thumbnail = view.findViewById(com.zenjoy.http.R.id.image);
            durationText = view.findViewById(R.id.video_duration);
            deleteButton = view.findViewById(R.id.delete_photo);
            editButton = view.findViewById(R.id.edit_photo);
            connectIcon = view.findViewById(R.id.connect_icon);
        }
    }

    public interface OnItemActionListener {
        void onAction(View view, PhotoAndVideo photoAndVideo);
    }
}
