/*
 * Shows the user's current picks as a horizontal strip and keeps them numbered in order. Items
 * arrive through bus events, and removal comes either from an event or from the row's delete
 * button. After each change, updateSelection renumbers the selected items, posts the list in a
 * VideoListEvent and rebinds the adapter. The edit button opens TrimActivity for that item.
 */
package util.video.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenjoy.video.square.TrimActivity;
import com.zenjoy.videoeditor.R;

import java.util.ArrayList;

import util.event.Bus;

public class SelectedFragment extends Fragment {

    protected RecyclerView recyclerView;

    private SelectedAdapter adapter;

    /**
     * Ordered list of picked items; the same instance is given to the adapter and posted in each
     * VideoListEvent.
     */
    private ArrayList<PhotoAndVideo> videos;

    private String nextButtonText;

    public ArrayList<PhotoAndVideo> getVideos() {
        return videos;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selected_container, null);
        recyclerView = view.findViewById(com.zenjoy.music.R.id.selected);
        initViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the Bus.register call in setupAdapter, so events stop arriving once the view
        // is gone.
        Bus.unregister(this);
    }

    protected void initViews() {
        setupLayoutManager();
        setupAdapter();
    }

    private void setupLayoutManager() {
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(horizontalLayoutManager);
    }

    private void setupAdapter() {
        videos = new ArrayList<>();
        adapter = new SelectedAdapter(getActivity());

        adapter.setDeleteListener(new SelectedAdapter.OnItemActionListener() {
            @Override
            public void onAction(View v, PhotoAndVideo video) {
                // Unselects the item first so updateSelection leaves it out of the numbering, then
                // drops it from the list.
                video.setSelected(false);
                updateSelection();
                videos.remove(video);
                onSelectionChanged();
            }
        });

        adapter.setEditListener(new SelectedAdapter.OnItemActionListener() {
            @Override
            public void onAction(View v, PhotoAndVideo video) {
                TrimActivity.start(SelectedFragment.this.getActivity(), video);
            }
        });

        recyclerView.setAdapter(adapter);

        nextButtonText = getResources().getString(R.string.photo_pick_photo_next);

        Bus.register(this);
    }

    /**
     * Numbers the selected items from 1 in list order; for A selected, B unselected and C
     * selected, A gets 1 and C gets 2.
     */
    private void updateSelection() {
        int index = 1;
        for (int i = 0; i < videos.size(); i++) {
            PhotoAndVideo photo = videos.get(i);
            if(photo.isSelected()) {
                photo.setIndex(index);
                index ++;
            }
        }
        new VideoListEvent(videos).post();
        adapter.setItems(videos);
    }

    private void onSelectionChanged() {}

    private void addVideo(PhotoAndVideo video) {
        video.setSelected(true);
        videos.add(video);
        updateSelection();
        onSelectionChanged();

        // New items are appended, so scrolling to the last index keeps the new pick in view.
        recyclerView.scrollToPosition(videos.size() - 1);
    }

    private void updateVideo(PhotoAndVideo video) {
        for (PhotoAndVideo photo: videos) {
            // Matches by path, and every entry with that path gets the new thumbnail path.
            if(photo.getPath().equals(video.getPath())) {
                photo.setThumbnailPath(video.getThumbnailPath());
            }
        }
    }

    private void removeVideo(PhotoAndVideo video) {
        video.setSelected(false);
        updateSelection();
        videos.remove(video);
        onSelectionChanged();
    }

    public static SelectedFragment newInstance() {
        return new SelectedFragment();
    }

    public void onEvent(SelectEvent event) {
        addVideo(event.getVideo());
    }

    public void onEvent(DeleteEvent event) {
        updateVideo(event.getVideo());
    }

    /**
     * A PhotoSelectedEvent removes that photo from the strip.
     */
    public void onEvent(PhotoSelectedEvent event) {
        removeVideo(event.getPhoto());
    }
}
