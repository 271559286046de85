/*
 * Shows device media in a grid. VideoPicker loads the list, and the fragment stores it and passes
 * it to PhotoAdapter. A tap toggles the item's selection flag and posts a SelectEvent when
 * selecting or a PhotoSelectedEvent when deselecting. The fragment is registered on the bus while
 * its view exists.
 */
package util.video.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenjoy.videoeditor.R;

import java.util.List;

import util.event.Bus;
import util.pickvideo.SelectPhotoCategoryEvent;

public class PhotoPickerFragment extends Fragment implements VideoPicker.OnVideosLoadedListener {

    protected GridView grid;
    private PhotoAdapter adapter;
    private VideoPicker loader;

    private List<PhotoAndVideo> photos;

    public PhotoPickerFragment () {

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the layout's root are not applied.
        View view = inflater.inflate(R.layout.list_fragment, null);
        grid = view.findViewById(R.id.grid);
        setupViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unregister(this);
    }

    protected void setupViews() {
        setupItemClick();
        setupAdapter();
    }

    private void setupItemClick() {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list here is the same one the adapter draws from, so the flag change appears
                // after the notify below.
                PhotoAndVideo selectPhoto = photos.get(position);
                if(selectPhoto.isSelected()) {
                    selectPhoto.setSelected(false);
                    new PhotoSelectedEvent(selectPhoto).post();

                } else {
                    selectPhoto.setSelected(true);
                    new SelectEvent(selectPhoto).post();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setupAdapter() {
        adapter = new PhotoAdapter(getActivity());
        grid.setAdapter(adapter);
        // Uses the application context and reports results to onVideosLoaded.
        loader = new VideoPicker(getActivity().getApplicationContext(), this);
        Bus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen reloads the list.
        loader.start();
    }

    @Override
    public void onVideosLoaded(List<PhotoAndVideo> photos) {
        // Kept for the click handler, which looks items up by grid position.
        this.photos = photos;
        adapter.setPhotos(photos);
    }

    public static PhotoPickerFragment newInstance() {
        return new PhotoPickerFragment();
    }

    /**
     * Redraws cells so that selection flags changed elsewhere are reflected.
     */
    public void onEvent(VideoListEvent event) {
        adapter.notifyDataSetChanged();
    }

    public void onEvent(SelectPhotoCategoryEvent event) {
        Log.d("picker","onEvent selectPhotoCategoryEvent");
    }
}
