/*
 * Shows the models of one make as a vertical list and reports the tapped model to the inherited
 * listener. createInstance stores the make as a fragment argument, and onViewCreated reads it back
 * and attaches an empty adapter. It then queries the model DAO for that make on the background
 * scheduler and pushes the result to the adapter on the main thread. The list starts empty, and a
 * failed query only logs an error.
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
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class OBDModelFragment extends OBDBaseFragment {
  private String make = "";
  private ModelAdapter modelAdapter;

  /**
   * The make travels in the fragment arguments, which Android restores when it recreates the
   * fragment. The MAKE_SELECTION key must match the one read in onViewCreated.
   */
  public static OBDModelFragment createInstance(@NonNull String make) {
    final OBDModelFragment modelFragment = new OBDModelFragment();
    final Bundle bundle = new Bundle();
    bundle.putString("MAKE_SELECTION", make);
    modelFragment.setArguments(bundle);
    return modelFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_obd_list, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Context context = getContext();
    final Bundle bundle = getArguments();
    if (bundle != null) {
      // The empty-string default is replaced only when arguments were set.
      make = bundle.getString("MAKE_SELECTION");
    }
    Timber.d("Got make: " + make);

    final ModelDao modelDao = DatabaseManager.getModelDao(getContext());
    final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    modelAdapter = new ModelAdapter(context, listener);
    recyclerView.setAdapter(modelAdapter);
    recyclerView.addItemDecoration(new DividerItemDecoration(context,
        DividerItemDecoration.VERTICAL_LIST, true, R.color.obd_list_line_color));
    recyclerView.setLayoutManager(new LinearLayoutManager(context));

    subscription = modelDao.getModelByMake(make).subscribeOn(Schedulers.background)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(modelNames -> {
          // Copies the emitted model names into an ArrayList, the type updateModelList accepts.
          final ArrayList<String> vehicleModels = new ArrayList<>(modelNames);
          modelAdapter.updateModelList(vehicleModels);
        }, throwable -> Timber.e(throwable, "Failed to retrieve model list"));
  }

  @Override public String getTitle() {
    return getString(R.string.locate_head_02);
  }

  @Override public int getDisplayState() {
    return STATE_MODEL;
  }

  static class ModelAdapter extends RecyclerView.Adapter<ModelViewHolder> {
    private List<String> models;
    private LayoutInflater inflater;
    private OnFragmentInteractionListener listener;

    public ModelAdapter(@NonNull Context context, OnFragmentInteractionListener listener) {
      this.inflater = LayoutInflater.from(context);
      this.listener = listener;
    }

    @Override public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = inflater.inflate(R.layout.obd_model_year_item, parent, false);
      return new ModelViewHolder(view);
    }

    @Override public void onBindViewHolder(ModelViewHolder holder, int position) {
      final String model = models.get(position);
      holder.textView.setText(model);
      // The listener is set on every bind so it captures the model for this position of the
      // recycled row.
      holder.itemView.setOnClickListener(view -> {
        if (listener != null) {
          listener.onModelChosen(model);
        }
      });
    }

    @Override
    public int getItemCount() {
      // models stays null until the first query result arrives, so the list reports zero rows
      // until then.
      return models == null ? 0 : models.size();
    }

    public void updateModelList(ArrayList<String> modelList) {
      // Replaces the whole list and redraws every row, without issuing per-item change
      // notifications.
      models = modelList;
      notifyDataSetChanged();
    }
  }

  private static class ModelViewHolder extends RecyclerView.ViewHolder {
    TextView textView;

    public ModelViewHolder(View itemView) {
      super(itemView);
      textView = (TextView) itemView.findViewById(R.id.model_year_text);
    }
  }
}
