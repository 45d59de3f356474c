/*
 * Shows where a vehicle's OBD port is for the make, model and year passed in its arguments. After
 * the view is created, it finds the matching model rows in the background, gathers each model's
 * location ids into one list of unique values, and returns to the main thread. Ids 1 to 8 each map
 * to a drawable, and these fill up to four image views. Error text appears when no id maps to a
 * drawable or when more than four do. Three Picasso transformations crop a square from the left,
 * centre or right of a bitmap.
 */
package com.ralrotor.app.ui.fragment.obd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.db.DatabaseManager;
import com.ralrotor.app.db.Model;
import com.ralrotor.app.db.ModelDao;
import com.ralrotor.app.db.ObdDao;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class OBDFoundFragment extends OBDBaseFragment {

    /**
     * Empty until onViewCreated copies in the argument values, which are null if a key is missing.
     */
    private String year = "";
    private String make = "";
    private String model = "";
    private TextView textViewError;
    private HorizontalScrollView imageScroll;
    private ArrayList<ImageView> imageViews;
    private ObdDao obdDao;

    public OBDFoundFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments bundle rather than fields, so they are there again when the
     * framework recreates the fragment through the empty constructor.
     */
    public static OBDFoundFragment createInstance(String make, String model, String year) {

        OBDFoundFragment fragment = new OBDFoundFragment();
        Bundle arguments = new Bundle();
        arguments.putString(MAKE_KEY, make);
        arguments.putString(MODEL_KEY, model);
        arguments.putString(YEAR_KEY, year);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_obd_found, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Context context = getContext();

        // The arguments must be read before super.onViewCreated, because the base class sets the
        // header from getTitle, which uses these three fields.
        Bundle args = getArguments();
        if (args != null) {
            year = args.getString(YEAR_KEY);
            make = args.getString(MAKE_KEY);
            model = args.getString(MODEL_KEY);
        }

        Timber.d("GOT YEAR: " + year);
        Timber.d("GOT MAKE: " + make);
        Timber.d("GOT MODEL: " + model);

        super.onViewCreated(view, savedInstanceState);
        ModelDao modelDao = DatabaseManager.getModelDao(context);
        obdDao = DatabaseManager.getObdDao(context);

        textViewError = (TextView) view.findViewById(R.id.textError);
        imageScroll = (HorizontalScrollView) view.findViewById(R.id.obd_image_scroll);
        // The order of this list decides which view gets the first, second, third and fourth
        // location image.
        imageViews = new ArrayList<>();
        imageViews.add((ImageView) view.findViewById(R.id.obd_image_1));
        imageViews.add((ImageView) view.findViewById(R.id.obd_image_2));
        imageViews.add((ImageView) view.findViewById(R.id.obd_image_3));
        imageViews.add((ImageView) view.findViewById(R.id.obd_image_4));

        // first() takes one result of each query, so a single list of models and one location list
        // per model are used. defaultIfEmpty hands reduce one empty list when no model matches;
        // without it, reduce over an empty stream emits an error, not a value. Reduce grows the
        // first list in place. The work runs on the background scheduler and the result comes back
        // on the main thread to touch views. The base class cancels this in onDestroyView.
        subscription = modelDao.getItemByMakeModelYear(make, model, year).first()
                .flatMap(Observable::from)
                .flatMap(item -> obdDao.getLocationByModelId(String.valueOf(item.getModel_id())).first())
                .defaultIfEmpty(new ArrayList<>())
                .reduce((accumulatedObdLocations, justReceivedObdLocations) -> {
                    // accumulate all the locations we get back into a single list
                    for (Long obdLocation : justReceivedObdLocations) {
                        // Keeps each id once across models, so two models that both report
                        // location 3 give a single 3.
                        if (!accumulatedObdLocations.contains(obdLocation)) {
                            accumulatedObdLocations.add(obdLocation);
                        }
                    }
                    // 0 is dropped only when another id is present: lists [0] and [3] merge to
                    // [3], while [0] alone stays [0].
                    if (accumulatedObdLocations.size() > 1 && accumulatedObdLocations.contains(0L)) {
                        accumulatedObdLocations.remove(Long.valueOf(0L));
                    }
                    Timber.d("Got %d new locations. Unique locations accumulated: %d", justReceivedObdLocations.size(), accumulatedObdLocations.size());
                    return accumulatedObdLocations;
                })
                .subscribeOn(Schedulers.background)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accumulatedObdLocations -> {
                    Timber.d("Got %d total obd locations", accumulatedObdLocations.size());
                    setImageForObdLocation(accumulatedObdLocations);
                }, throwable -> {
                    Timber.e(throwable, "Failed to retrieve location list");
                });
    }

    /**
     * Expects the views from onViewCreated; an empty list shows the default image with no error
     * text.
     */
    private void setImageForObdLocation(@NonNull List<Long> obdLocations) {
        Context context = getContext();
        ArrayList<Integer> obdDrawableRes = new ArrayList<>();

        if (obdLocations.size() < 1) {
            Timber.d("no obd locations found");
            Picasso.with(context).load(R.drawable.droid_obd_0).into(imageViews.get(0));
        } else {
            for (Long location : obdLocations) {
                // Only the strings "1" to "8" map to drawables; any other id, including 0, is
                // logged and skipped, so [0] leads to the no-location error below.
                switch (location.toString()) {
                    case "1":
                        obdDrawableRes.add(R.drawable.droid_obd_1);
                        break;
                    case "2":
                        obdDrawableRes.add(R.drawable.droid_obd_2);
                        break;
                    case "3":
                        obdDrawableRes.add(R.drawable.droid_obd_3);
                        break;
                    case "4":
                        obdDrawableRes.add(R.drawable.droid_obd_4);
                        break;
                    case "5":
                        obdDrawableRes.add(R.drawable.droid_obd_5);
                        break;
                    case "6":
                        obdDrawableRes.add(R.drawable.droid_obd_6);
                        break;
                    case "7":
                        obdDrawableRes.add(R.drawable.droid_obd_7);
                        break;
                    case "8":
                        obdDrawableRes.add(R.drawable.droid_obd_8);
                        break;
                    default:
                        Timber.e("found unexpected obd location: " + location.toString());
                }
            }

            if (obdDrawableRes.size() == 0) {
                setError(getString(R.string.no_obd_found));
                Picasso.with(context).load(R.drawable.droid_obd_0).into(imageViews.get(0));
            } else {
                // Stops at whichever list is shorter: six drawables fill the four views, the last
                // two are not shown, and the too-many message is set.
                for (int i = 0; i < imageViews.size() && i < obdDrawableRes.size(); ++i) {
                    Picasso.with(context).load(obdDrawableRes.get(i)).into(imageViews.get(i));
                }
                if (obdDrawableRes.size() > 4) {
                    setError(getString(R.string.too_many_obd_found));
                }
            }
        }
    }

    /**
     * Only valid after onViewCreated has assigned textViewError.
     */
    public void setError(String text) {
        textViewError.setVisibility(View.VISIBLE);
        textViewError.setText(text);
    }

    @Override
    public String getTitle() {
        // Make and model go on the first line and the year on the second.
        return make + " " + model + "\n" + year;
    }

    @Override
    public int getDisplayState() {
        return STATE_FOUND;
    }

    /**
     * Picasso transformation; key() names it in Picasso's cache, so each crop needs a distinct
     * key. When createBitmap returns a new bitmap the source is recycled, as Picasso requires.
     */
    public class CropLeftSquare implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            Timber.d("TEMP - pre-checking dimensions: width/height is " + source.getWidth() + "/" + source.getHeight());
            // The square's side is the shorter of width and height, cut from the left edge. For
            // example, 300x200 gives 200x200 starting at x = 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = 0;
            // y stays 0 in all three crops, so a tall image keeps its top: 200x300 gives 200x200
            // from the top edge.
            int y = 0;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            if (result != source) {
                source.recycle();
            }
            Timber.d("TEMP - post-checking dimensions: width/height is " + result.getWidth() + "/" + result.getHeight());
            return result;
        }

        @Override
        public String key() {
            return "leftSquare()";
        }
    }

    public class CropCenterSquare implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            // The leftover width is split evenly: 300x200 gives x = (300 - 200) / 2 = 50.
            int x = (source.getWidth() - size) / 2;
            int y = 0;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "centerSquare()";
        }
    }

    public class CropRightSquare implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            // All leftover width is skipped: 300x200 gives x = 100, keeping the rightmost 200
            // columns.
            int x = source.getWidth() - size;
            int y = 0;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "rightSquare()";
        }
    }
}
