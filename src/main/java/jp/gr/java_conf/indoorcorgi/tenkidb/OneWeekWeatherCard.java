/*
 * Builds text lines per region from a prefecture's week page. refresh runs LoadDataAsyncTask,
 * whose background step splits the page into lines, starts a Region at each date header and
 * appends each recognised cell to one of that region's four lists. The finished list replaces
 * regionList in one assignment, and onPostExecute tells the listener to redraw. setData then
 * writes a bold name and one line per day for each checked region that the page actually has. The
 * prefecture and the four region flags are saved and restored through the Preference maps.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 週間天気: the week page of the chosen prefecture, a line per day for each checked region. The page
 * is the one BackgroundService reads: each region's table opens with a date header row, then one
 * cell per line for the days, the weather, the chance of precipitation and the temperatures.
 */
public class OneWeekWeatherCard extends Card {
    // 設定画面から渡される情報のキー
    static final String ARG_PREFECTURE = "arg_prefecture";
    /**
     * One key per region slot; slot r pairs with regionChecked[r] and with position r in
     * regionList.
     */
    static final String[] ARG_REGION = {"arg_region1", "arg_region2", "arg_region3", "arg_region4"};

    /**
     * The page code for each index of PREFECTURE_TO_STRING ("https://www.jma.go.jp/jp/week/" + code +
     * ".html"). 鹿児島県 and 奄美 share one page, whose regions are 鹿児島県 and 奄美地方.
     */
    static final String[] PREFECTURE_TO_URL = {
        "301", "302", "303", "304", "305", "306", "307", "308", "309", "310",
        "311", "312", "313", "314", "315", "316", "317", "318", "319", "320",
        "321", "322", "323", "324", "325", "326", "327", "328", "329", "330",
        "331", "332", "333", "334", "335", "336", "337", "338", "339", "340",
        "341", "342", "343", "344", "345", "346", "347", "348", "349", "350",
        "351", "352", "352", "353", "354", "355", "356"
    };

    /**
     * One region's table: the cells of each row, in day order.
     */
    static class Region {
        /**
         * The four lists are filled independently, so a row with fewer cells leaves its list
         * shorter; the days list alone sets how many lines are shown.
         */
        ArrayList<String> days = new ArrayList<>();
        ArrayList<String> weathers = new ArrayList<>();
        ArrayList<String> pops = new ArrayList<>();
        ArrayList<String> temps = new ArrayList<>();
    }

    protected int prefecture = PREFECTURE_TOKYO;
    /**
     * One flag per region in page order; all regions are shown until a saved value says otherwise.
     */
    protected boolean[] regionChecked = {true, true, true, true};
    // ページ内の順に並んだ地域
    protected ArrayList<Region> regionList = new ArrayList<>();

    OneWeekWeatherCard(Context context, CardListener cardListener) {
        super(context, cardListener);
        // Must match the "arg_card_type" value that OneWeekWeatherPreference returns.
        cardType = TYPE_ONE_WEEK_WEATHER;
        refreshDelayMin = 180;
    }

    @Override
    void bindView(CardListAdapter.ViewHolder viewHolder) {
        super.bindView(viewHolder);
        setData();
    }

    @Override
    String getTitle() {
        return "週間天気 - " + PREFECTURE_TO_STRING[prefecture];
    }

    @Override
    void refresh() {
        super.refresh();
        new LoadDataAsyncTask().execute();
    }

    @Override
    protected boolean setData() {
        CardListAdapter.ViewHolderOneWeekWeather holder = (CardListAdapter.ViewHolderOneWeekWeather) viewHolder;
        // Views are removed before the base check, so a card without data shows no lines left over
        // from an earlier bind.
        holder.llPlace.removeAllViews();
        if (!super.setData()) return false;

        String[] regionNames = OneWeekWeatherPreference.prefectureToRegion(prefecture);
        // A checked region that the page does not have is skipped.
        for (int r = 0; r < regionList.size() && r < regionChecked.length; r++) {
            if (!regionChecked[r]) continue;
            Region region = regionList.get(r);
            TextView tvName = new TextView(context);
            // regionNames is indexed by page position r, so its order has to follow the order of
            // the tables on the page.
            tvName.setText(regionNames[r]);
            tvName.setTypeface(Typeface.DEFAULT_BOLD);
            holder.llPlace.addView(tvName);
            for (int i = 0; i < region.days.size(); i++) {
                TextView tvDay = new TextView(context);
                // Example: day 18日(金), pop 20 and temp 10 give "18日(金)  <weather>  降水確率 20%  10℃";
                // a missing cell leaves its slot empty while the labels stay.
                tvDay.setText(region.days.get(i) + "  " + cell(region.weathers, i) + "  降水確率 " + cell(region.pops, i)
                        + "%  " + cell(region.temps, i) + "℃");
                holder.llPlace.addView(tvDay);
            }
        }
        return true;
    }

    /**
     * Returns "" past the end of a short row, so uneven rows still print every day instead of
     * throwing.
     */
    private static String cell(ArrayList<String> row, int i) {
        return i < row.size() ? row.get(i) : "";
    }

    @Override
    Preference getPreference() {
        Preference preference = super.getPreference();
        preference.intMap.put(ARG_PREFECTURE, prefecture);
        // All four flags are saved, including those for regions the page does not have.
        for (int r = 0; r < ARG_REGION.length; r++) {
            preference.booleanMap.put(ARG_REGION[r], regionChecked[r]);
        }
        return preference;
    }

    @Override
    void setPreference(Preference preference) {
        super.setPreference(preference);
        if (preference.intMap.containsKey(ARG_PREFECTURE)) prefecture = preference.intMap.get(ARG_PREFECTURE);
        for (int r = 0; r < ARG_REGION.length; r++) {
            // An absent key leaves that flag as it was.
            if (preference.booleanMap.containsKey(ARG_REGION[r])) regionChecked[r] = preference.booleanMap.get(ARG_REGION[r]);
        }
    }

    protected class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            loading = true;
            if (cardListener != null) cardListener.onCardContentsChanged(instance);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null result returns before regionList is touched, so the tables from the previous
            // load stay in place.
            String data = httpGetString("https://www.jma.go.jp/jp/week/" + PREFECTURE_TO_URL[prefecture] + ".html");
            if (data == null) {
                loadResult = false;
                return null;
            }
            ArrayList<Region> regions = new ArrayList<>();
            Region region = null;
            Matcher matcher;
            // Parsing is line by line: each pattern is anchored with ^ and must find its whole
            // cell on a single line.
            for (String line : data.split("\n")) {
                // 日付を示す行で次の地域が始まる (BackgroundService と同じパターン)
                if (Pattern.compile("^<th colspan=\"2\" class=\"normal\">.*<br><input class").matcher(line).find()) {
                    region = new Region();
                    regions.add(region);
                    continue;
                }
                // Lines before the first date header belong to no region and are dropped.
                if (region == null) continue;
                // 例: <th class="weekday">18日<br>金</th> は「18日(金)」になる
                matcher = Pattern.compile("^<th class=\"weekday\">(.*)<br>(.*)</th>").matcher(line);
                if (matcher.find()) region.days.add(matcher.group(1) + "(" + matcher.group(2) + ")");
                // The weather text is taken from the title attribute of the cell's image.
                matcher = Pattern.compile("^<td class=\"for\"><img [^>]*title=\"([^\"]*)\"").matcher(line);
                if (matcher.find()) region.weathers.add(matcher.group(1));
                // The cell is captured whole up to the next tag, so a value such as -/10/30/20
                // stays one string.
                matcher = Pattern.compile("^<td class=\"for\"><font class=\"pop\">([^<]*)</font>").matcher(line);
                if (matcher.find()) region.pops.add(matcher.group(1));
                matcher = Pattern.compile("^<td class=\"for\"><font class=\"temp\">([^<]*)</font>").matcher(line);
                if (matcher.find()) region.temps.add(matcher.group(1));
            }
            // The list is replaced even when it is empty, which clears the shown tables on the
            // next bind.
            regionList = regions;
            // A page without any region table is a failed load.
            loadResult = !regions.isEmpty();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            if (cardListener != null) cardListener.onCardContentsChanged(instance);
        }
    }
}
