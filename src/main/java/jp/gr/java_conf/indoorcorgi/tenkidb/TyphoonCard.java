/*
 * Shows up to three typhoon images on one card, each switchable between a zoomed and a wide map.
 * refresh starts LoadDataAsyncTask, which downloads an index page and a script file, pulls typhoon
 * identifiers out of the script, and builds a zoom and a wide image URL for each. onPostExecute
 * swaps in the new list, prefetches its images with Picasso and notifies the card listener.
 * bindView wires six buttons whose listeners change one entry's select and call setData, which
 * redraws through the bound view holder, so a view holder must be bound before setData runs.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TyphoonCard extends Card {
    /**
     * Holds one typhoon's two image URLs and which one the card shows. select starts at
     * SELECT_ZOOM.
     */
    static class Individual {
        /**
         * select holds one of these two values; setData draws nothing for an entry whose select
         * matches neither.
         */
        static final int SELECT_ZOOM = 1;
        static final int SELECT_WIDE = 2;
        String zoomImage = "";
        String wideImage = "";
        int select = SELECT_ZOOM;

        Individual(String zoomImage, String wideImage) {
            this.zoomImage = zoomImage;
            this.wideImage = wideImage;
        }

        /**
         * Prefetches both images with the same square cardWidth resize and centerInside that
         * setData uses. It does nothing while cardWidth is still 0 or context is null.
         */
        void fetch(Context context) {
            if (Card.cardWidth != 0 && context != null) {
                Picasso.with(context).load(zoomImage).resize(Card.cardWidth, Card.cardWidth).noPlaceholder().centerInside().fetch();
                Picasso.with(context).load(wideImage).resize(Card.cardWidth, Card.cardWidth).noPlaceholder().centerInside().fetch();
            }
        }
    }

    /**
     * Only the first three entries are ever drawn. onPostExecute replaces this list as a whole
     * rather than editing it.
     */
    protected ArrayList<Individual> individualList = new ArrayList<>();

    /**
     * Each button listener checks the list size first, so with one typhoon loaded the buttons for
     * rows two and three do nothing.
     */
    protected View.OnClickListener buttonZoom1OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (individualList.size() > 0) {
                individualList.get(0).select = TyphoonCard.Individual.SELECT_ZOOM;
                setData();
            }
        }
    };

    protected View.OnClickListener buttonWide1OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (individualList.size() > 0) {
                individualList.get(0).select = TyphoonCard.Individual.SELECT_WIDE;
                setData();
            }
        }
    };

    protected View.OnClickListener buttonZoom2OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (individualList.size() > 1) {
                individualList.get(1).select = TyphoonCard.Individual.SELECT_ZOOM;
                setData();
            }
        }
    };

    protected View.OnClickListener buttonWide2OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (individualList.size() > 1) {
                individualList.get(1).select = TyphoonCard.Individual.SELECT_WIDE;
                setData();
            }
        }
    };

    protected View.OnClickListener buttonZoom3OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (individualList.size() > 2) {
                individualList.get(2).select = TyphoonCard.Individual.SELECT_ZOOM;
                setData();
            }
        }
    };

    protected View.OnClickListener buttonWide3OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (individualList.size() > 2) {
                individualList.get(2).select = TyphoonCard.Individual.SELECT_WIDE;
                setData();
            }
        }
    };

    TyphoonCard(Context context, CardListener cardListener) {
        super(context, cardListener);
        this.cardType = TYPE_TYPHOON;
        // Sets refreshDelayMin to 720, which by its name is 12 hours.
        refreshDelayMin = 720;
    }

    @Override
    void bindView(CardListAdapter.ViewHolder viewHolder) {
        super.bindView(viewHolder);
        // The cast requires the adapter to supply a ViewHolderTyphoon, whose button lists must
        // hold at least three entries each.
        CardListAdapter.ViewHolderTyphoon viewHolderTyphoon = (CardListAdapter.ViewHolderTyphoon)viewHolder;
        viewHolderTyphoon.bZoomList.get(0).setOnClickListener(buttonZoom1OnClickListener);
        viewHolderTyphoon.bZoomList.get(1).setOnClickListener(buttonZoom2OnClickListener);
        viewHolderTyphoon.bZoomList.get(2).setOnClickListener(buttonZoom3OnClickListener);

        viewHolderTyphoon.bWideList.get(0).setOnClickListener(buttonWide1OnClickListener);
        viewHolderTyphoon.bWideList.get(1).setOnClickListener(buttonWide2OnClickListener);
        viewHolderTyphoon.bWideList.get(2).setOnClickListener(buttonWide3OnClickListener);
        // Redraws once the listeners are in place, so the rows match each entry's current select.
        setData();
    }

    @Override
    protected boolean setData() {
        // The cast comes before super.setData, so it needs this.viewHolder to be a
        // ViewHolderTyphoon even when the base class declines to draw.
        CardListAdapter.ViewHolderTyphoon viewHolderTyphoon = (CardListAdapter.ViewHolderTyphoon)this.viewHolder;
        // When the base class returns false, all three rows are hidden and the caller gets false.
        if ( ! super.setData()) {
            viewHolderTyphoon.llList.get(0).setVisibility(View.GONE);
            viewHolderTyphoon.llList.get(1).setVisibility(View.GONE);
            viewHolderTyphoon.llList.get(2).setVisibility(View.GONE);
            return false;
        }

        // An empty list means the last successful load found no typhoon. The message is shown and
        // the three image views are hidden.
        if (individualList.size() == 0) {
            viewHolderTyphoon.tvMessage.setText("現在、台風情報はありません");
            viewHolderTyphoon.tvMessage.setVisibility(View.VISIBLE);
            for (int i = 0; i <= 2; i++ ) {
                viewHolderTyphoon.ivList.get(i).setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i <= 2; i++ ) {
                // With two typhoons loaded, rows 0 and 1 get images and are shown, and row 2 is
                // hidden.
                if (i < individualList.size()) {
                    // select decides which URL is loaded. The placeholder is shown until Picasso
                    // finishes, and picassoCallback comes from the base class.
                    if (Individual.SELECT_ZOOM == individualList.get(i).select) {
                        Picasso.with(context).load(individualList.get(i).zoomImage)
                                .resize(Card.cardWidth, Card.cardWidth).placeholder(R.drawable.message_loading_image)
                                .centerInside().into(viewHolderTyphoon.ivList.get(i), picassoCallback);
                    } else if (Individual.SELECT_WIDE == individualList.get(i).select) {
                        Picasso.with(context).load(individualList.get(i).wideImage)
                                .resize(Card.cardWidth, Card.cardWidth).placeholder(R.drawable.message_loading_image)
                                .centerInside().into(viewHolderTyphoon.ivList.get(i), picassoCallback);
                    }
                    viewHolderTyphoon.ivList.get(i).setVisibility(View.VISIBLE);
                    viewHolderTyphoon.llList.get(i).setVisibility(View.VISIBLE);
                } else {
                    viewHolderTyphoon.llList.get(i).setVisibility(View.GONE);
                }
            }
        }
        return true;
    }

    @Override
    void refresh() {
        super.refresh();

        // Every refresh starts a new task. The list is only replaced later, on the main thread, in
        // onPostExecute.
        new LoadDataAsyncTask().execute();
    }

    @Override
    Preference getPreference() {
        return super.getPreference();
    }

    @Override
    void setPreference(Preference preference) {
        super.setPreference(preference);
    }

    @Override
    String getTitle() {
        return "台風";
    }

    protected class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
        // Made off the main thread and handed to the card in onPostExecute; null keeps the list.
        private ArrayList<Individual> loadedList = null;

        @Override
        protected void onPreExecute() {
            // The loading flag is raised on the main thread before the download, and the listener
            // is told so the card can redraw.
            loading = true;

            // notify refresh
            if (cardListener != null) {
                cardListener.onCardContentsChanged(instance);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url;

            url = "https://www.jma.go.jp/jp/typh/index.html";
            String html = httpGetString(url);
            // On failure loadedList stays null, so onPostExecute keeps the previous entries.
            if (html == null) {
                loadResult = false;
                return null;
            }

            // This image marks a page with no typhoon. The list becomes empty, and the load still
            // counts as a success.
            if (Pattern.compile("<img id=\"printImageNoData\" style=\"float:left;\" src=\"img/no-typhoon-print.png\" alt=\"現在、台風情報は発表していません。").matcher(html).find()) {
                // no typhoon at the moment: drop entries from earlier loads
                loadedList = new ArrayList<>();
                loadResult = true;
                return null;
            }

            url = "https://www.jma.go.jp/jp/typh/history/typhoon-hist.js";
            String js = httpGetString(url);
            if (js == null) {
                loadResult = false;
                return null;
            }

            // extract individual from js
            String[] token = js.split("\n");
            ArrayList<String> extractedIndividuals = new ArrayList<>();
            for (int i = 0; i < token.length; i++) {
                Matcher matcher;
                // Patterns are compiled again for every line, and find is used, so the leading
                // anchor only matches at the start of the line.
                matcher = Pattern.compile("^exist5daysForecast.*;").matcher(token[i]);
                if (matcher.find()) {
                    String individual = Pattern.compile("^exist5daysForecast\\['").matcher(token[i]).replaceFirst("");
                    // replaceFirst removes everything from the first "']" to the end, which leaves
                    // just the identifier.
                    extractedIndividuals.add(Pattern.compile("'\\].*$").matcher(individual).replaceFirst(""));
                }
                matcher = Pattern.compile("^exist24hrForecast.*;").matcher(token[i]);
                if (matcher.find()) {
                    String individual = Pattern.compile("^exist24hrForecast\\['").matcher(token[i]).replaceFirst("");
                    extractedIndividuals.add(Pattern.compile("'\\].*$").matcher(individual).replaceFirst(""));
                }
            }
            // The list is replaced only after both downloads succeed, so a failure never leaves it
            // half-built.
            loadedList = new ArrayList<>();
            for (int i = 0; i < extractedIndividuals.size(); i++) {
                // Each identifier becomes two URLs, one in the zoom folder and one in the wide
                // folder, both ending in -00.png. New entries start with select at SELECT_ZOOM.
                loadedList.add(new Individual("https://www.jma.go.jp/jp/typh/images/zoom/" + extractedIndividuals.get(i) + "-00.png", "https://www.jma.go.jp/jp/typh/images/wide/" + extractedIndividuals.get(i) + "-00.png"));
            }

            loadResult = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A non-null loadedList means success, whether the list is empty or filled.
            // Prefetching then covers whichever list is current.
            if (loadedList != null) individualList = loadedList;
            for (Individual individual : individualList) {
                individual.fetch(context);
            }

            // The loading flag is cleared before the second notification, so the listener redraws
            // with the final state.
            loading = false;

            // notify refresh
            if (cardListener != null) {
                cardListener.onCardContentsChanged(instance);
            }
        }
    }
}
