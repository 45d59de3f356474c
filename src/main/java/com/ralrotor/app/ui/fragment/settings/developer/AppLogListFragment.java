/*
 * Reads the log file list from DiskLogger on a background scheduler each time the fragment starts
 * and delivers it on the main thread to an AppLogAdapter, which calls back into this fragment on a
 * tap. The adapter and the empty view are made in onViewCreated and must exist before onStart's
 * result arrives. onStop cancels a pending load so no result reaches the views after the fragment
 * stops. A selected file is only passed on, never opened here.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.app.ui.adapter.AppLogAdapter;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.firemarshal.rx.Schedulers;

import java.io.File;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Lists the app's disk log files. A tap goes to the parent fragment when it is a
 * LogFileClickListener (AppLogFragment), otherwise to the activity when it is one
 * (DeveloperPreferenceActivity); either opens the log.
 */
public class AppLogListFragment extends AbstractSettingsFragment implements AppLogAdapter.LogFileClickListener {

    private AppLogAdapter adapter;
    private View emptyView;
    /**
     * Set in onStart and cleared in onStop, so each start has at most one live load.
     */
    private Subscription loadSubscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_log_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        emptyView = view.findViewById(R.id.app_log_empty);
        // This fragment is the adapter's listener, so taps arrive at onLogFileSelected below.
        adapter = new AppLogAdapter(this);

        RecyclerView logList = (RecyclerView) view.findViewById(R.id.app_log_list);
        logList.setAdapter(adapter);
        logList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, false, R.color.grey_text_border));
        logList.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listed on every start, so logs written meanwhile show up. The directory is read off the
        // main thread.
        Context appContext = getContext().getApplicationContext();
        loadSubscription = Observable.fromCallable(() -> DiskLogger.getSharedInstance(appContext).getLogFiles())
                .subscribeOn(Schedulers.background)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(files -> {
                    adapter.setLogFiles(files);
                    // The empty message shows only for an empty list; on an error neither branch
                    // runs, so the earlier list and empty state stay as they were.
                    emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
                }, throwable -> Timber.e(throwable, "Failed to list app logs"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing drops a result still on its way, so the adapter and emptyView are not
        // touched after the stop.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
    }

    @Override
    public void onLogFileSelected(@NonNull File file) {
        Fragment parent = getParentFragment();
        // The parent fragment is asked first, so when both it and the activity listen, only the
        // parent gets the file; when neither listens, the tap is dropped.
        if (parent instanceof AppLogAdapter.LogFileClickListener) {
            ((AppLogAdapter.LogFileClickListener) parent).onLogFileSelected(file);
        } else if (activity instanceof AppLogAdapter.LogFileClickListener) {
            ((AppLogAdapter.LogFileClickListener) activity).onLogFileSelected(file);
        }
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.app_logs);
    }
}
