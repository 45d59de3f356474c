/*
 * A RecyclerView adapter over its own copy of a list of log files. setLogFiles swaps in a new list
 * and redraws every row. onBindViewHolder reads each file's name, length and last change time from
 * disk when the row is bound. The click listener is made once per holder and sends on whatever
 * file that row was last bound to, so the row tag is the state that binding and clicks share.
 */
package com.ralrotor.app.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of app log files: the file name, then its size and last change time. A tap hands the file
 * to the LogFileClickListener.
 */
public class AppLogAdapter extends RecyclerView.Adapter<AppLogAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until setLogFiles is called; the list is replaced as a
     * whole, never changed in place.
     */
    private List<File> logFiles = new ArrayList<>();
    private final LogFileClickListener logFileClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView detailsView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.log_name);
            detailsView = (TextView) itemView.findViewById(R.id.log_details);
        }
    }

    public AppLogAdapter(LogFileClickListener logFileClickListener) {
        this.logFileClickListener = logFileClickListener;
    }

    public void setLogFiles(@NonNull List<File> files) {
        // The list is copied, so later changes to the caller's list reach the adapter only through
        // another call.
        this.logFiles = new ArrayList<>(files);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_app_log_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        // Holders are reused for other rows, so the click reads the file bound to the row's tag.
        viewHolder.itemView.setOnClickListener(view -> {
            if (logFileClickListener != null) {
                logFileClickListener.onLogFileSelected((File) view.getTag());
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = logFiles.get(position);
        holder.nameView.setText(file.getName());
        // Size and time are read from disk at bind time, so a file that grew shows its new size
        // when rebound; a file that no longer exists reads as 0 bytes with time 0.
        holder.detailsView.setText(Formatter.formatShortFileSize(holder.itemView.getContext(), file.length())
                + "  " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(file.lastModified())));
        // Must be set on every bind; a reused holder left untagged would hand the previous row's
        // file to the listener.
        holder.itemView.setTag(file);
    }

    @Override
    public int getItemCount() {
        return logFiles.size();
    }

    public interface LogFileClickListener {
        void onLogFileSelected(@NonNull File file);
    }
}
