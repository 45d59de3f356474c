/*
 * Loads the list of vehicle makes with their image names from the make DAO on a background
 * scheduler, then hands them to a three-column grid on the main thread. The adapter turns each
 * stored image name into a drawable resource name, loads that drawable with Picasso, and tags each
 * row with its item. One click handler per created view can then report the make name to the
 * inherited listener. A load error is only logged and leaves the grid empty.
 */
package com.ralrotor.app.ui.fragment.obd;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.db.DatabaseManager;
import com.ralrotor.app.db.MakeDao;
import com.ralrotor.app.db.MakeNameImage;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/** Shows the vehicle makes in a grid and reports the chosen make to the listener. */
public class OBDMakeFragment extends OBDBaseFragment {
  private MakeDao makeDao;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_obd_grid, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Context context = getContext();
    makeDao = DatabaseManager.getMakeDao(context);

    final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
    recyclerView.addItemDecoration(new DividerItemDecoration(context,
        DividerItemDecoration.GRID, true, R.color.obd_grid_line_color));

    // The query runs on the background scheduler and its result is delivered on the main thread,
    // where Android requires view changes to happen. The Subscription is kept in the inherited
    // subscription field.
    subscription = makeDao.getMakeNamesImages()
        .subscribeOn(Schedulers.background)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(makeNamesImages -> {
          // The adapter is built only when data arrives, so the grid has no adapter and shows
          // nothing until then, and each emission replaces the adapter.
          final MakeAdapter adapter = new MakeAdapter(context, makeNamesImages, listener);
          recyclerView.setAdapter(adapter);
        }, throwable -> {
          // Errors are only logged, with no retry and no message to the user.
          Timber.e(throwable, "Failed to retrieve make list");
        });
  }

  @Override public String getTitle() {
    return getString(R.string.locate_head_01);
  }

  @Override public int getDisplayState() {
    // Identifies this screen as the make step, as opposed to the STATE_MODEL and STATE_YEAR values
    // returned by the sibling fragments.
    return STATE_MAKE;
  }

  /** Renders make name and image. */
  public static class MakeAdapter extends RecyclerView.Adapter<MakeAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<MakeNameImage> makeImages;
    private OnFragmentInteractionListener listener;

    public MakeAdapter(@NonNull Context context, @NonNull List<MakeNameImage> makeImages,
        OnFragmentInteractionListener listener) {
      this.context = context;
      inflater = LayoutInflater.from(context);
      this.makeImages = makeImages;
      this.listener = listener;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = inflater.inflate(R.layout.obd_make_item, parent, false);
      // One listener is created per view. It reads the item from the tag that onBindViewHolder
      // sets, so it reports whichever make is currently bound to that recycled view.
      view.setOnClickListener(view1 -> {
        if (listener != null) {
          MakeNameImage item = (MakeNameImage) view1.getTag();
          listener.onMakeChosen(item.getMake_name());
        }
      });
      return new ViewHolder(view);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
      final MakeNameImage makeNameImage = makeImages.get(position);
      String imageName = makeNameImage.getMake_image();
      // Derives a drawable name from the stored image name, e.g. "Mercedes-Benz Logo" becomes
      // "mercedes-benz logo", then "mercedes-benz xxhdpi", then "mercedes_benz_xxhdpi".
      imageName = imageName.toLowerCase()
          .replace("logo", "xxhdpi")
          .replace(" ", "_")
          .replace("-", "_");
      // getIdentifier returns 0 when the package has no drawable of that name.
      final int imageId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
      if (imageId != 0) {
        Picasso.with(context).load(imageId).fit().into(holder.imageView);
      } else {
        // Cancels any pending Picasso load into this recycled view so that an image from a
        // previously bound make cannot arrive later, then clears the view.
        Picasso.with(context).cancelRequest(holder.imageView);
        holder.imageView.setImageDrawable(null);
      }
      final String makeName = makeNameImage.getMake_name();
      holder.textView.setText(makeName);
      // The click handler made in onCreateViewHolder depends on this tag being set on every bind.
      holder.itemView.setTag(makeNameImage);
    }

    @Override public int getItemCount() {
      return makeImages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
      protected ImageView imageView;
      protected TextView textView;

      public ViewHolder(View view) {
        super(view);
        this.imageView = (ImageView) view.findViewById(R.id.item_image);
        this.textView = (TextView) view.findViewById(R.id.item_text);
      }
    }
  }
}
