/*
 * Shows the years available for one make and model as a vertical list, in reverse of the order the
 * DAO returns them, and reports the tapped year to the inherited listener as a string.
 * createInstance stores both selections as fragment arguments, and onViewCreated reads them back
 * and attaches an empty adapter. It then queries the model DAO for that make and model on the
 * background scheduler and reverses the result before handing it to the adapter on the main
 * thread. It also fills the footnote text of the list layout.
 */
package com.ralrotor.app.ui.fragment.obd;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.db.DatabaseManager;
import com.ralrotor.app.db.ModelDao;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.firemarshal.rx.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class OBDYearFragment extends OBDBaseFragment {
  private String make = "";
  private String model = "";
  private YearAdapter yearAdapter;

  /**
   * Both selections travel in the fragment arguments under MAKE_SELECTION and MODEL_SELECTION, the
   * keys onViewCreated reads back.
   */
  public static OBDYearFragment createInstance(@NonNull String make, @NonNull String model) {
    final OBDYearFragment yearFragment = new OBDYearFragment();
    final Bundle bundle = new Bundle();
    bundle.putString("MAKE_SELECTION", make);
    bundle.putString("MODEL_SELECTION", model);
    yearFragment.setArguments(bundle);
    return yearFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_obd_list, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Context context = getContext();
    getActivity();
    final Bundle bundle = getArguments();
    // Both fields keep their empty-string defaults when no arguments were set.
    if (bundle != null) {
      make = bundle.getString("MAKE_SELECTION");
      model = bundle.getString("MODEL_SELECTION");
    }
    Timber.d("Got make: " + make);

    final ModelDao modelDao = DatabaseManager.getModelDao(getContext());
    final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    yearAdapter = new YearAdapter(context, listener);
    recyclerView.setAdapter(yearAdapter);
    recyclerView.addItemDecoration(new DividerItemDecoration(context,
        DividerItemDecoration.VERTICAL_LIST, true, R.color.obd_list_line_color));
    recyclerView.setLayoutManager(new LinearLayoutManager(context));

    // The query is keyed by both make and model, and its result reaches the adapter only on the
    // main thread.
    subscription = modelDao.getYearByMakeModel(make, model).subscribeOn(Schedulers.background)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(modelYears -> {
          final ArrayList<Long> vehicleYears = new ArrayList<>(modelYears);
          // Reverses the DAO order, e.g. [2010, 2011, 2012] is shown as 2012, 2011, 2010.
          Collections.reverse(vehicleYears);
          yearAdapter.updateYearList(vehicleYears);
        }, throwable -> Timber.e(throwable, "Failed to retrieve year list"));

    final TextView locateFootnoteView = (TextView) view.findViewById(R.id.locate_footnote);
    // Of the two fragments that inflate fragment_obd_list, only the year step sets the footnote.
    // It does so right away, whether or not the query succeeds.
    locateFootnoteView.setText(R.string.locate_footnote_links);
  }

  @Override public String getTitle() {
    return getString(R.string.locate_head_03);
  }

  @Override public int getDisplayState() {
    return STATE_YEAR;
  }

  static class YearAdapter extends RecyclerView.Adapter<YearViewHolder> {
    private List<Long> years;
    private LayoutInflater inflater;
    private OnFragmentInteractionListener listener;

    public YearAdapter(@NonNull Context context, OnFragmentInteractionListener listener) {
      inflater = LayoutInflater.from(context);
      this.listener = listener;
    }

    @Override public YearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = inflater.inflate(R.layout.obd_model_year_item, parent, false);
      return new YearViewHolder(view);
    }

    @Override public void onBindViewHolder(YearViewHolder holder, int position) {
      // Unboxes to a primitive long, which the click lambda below captures for this row.
      final long year = years.get(position);
      holder.textView.setText(String.valueOf(year));
      holder.itemView.setOnClickListener(viewItem -> {
        if (listener != null) {
          // The year is reported as its decimal string, e.g. 2012 becomes "2012".
          listener.onYearChosen(String.valueOf(year));
        }
      });
    }

    @Override
    public int getItemCount() {
      // Reports zero rows until updateYearList first runs.
      return years == null ? 0 : years.size();
    }

    public void updateYearList(ArrayList<Long> yearList) {
      // Replaces the list reference and redraws every row.
      years = yearList;
      notifyDataSetChanged();
    }
  }

  private static class YearViewHolder extends RecyclerView.ViewHolder {
    TextView textView;

    public YearViewHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.model_year_text);
    }
  }
}
