/*
 * Shows a card with a one-day weather forecast in three-hour rows for a chosen prefecture and
 * region. The prefecture index selects a display name from ODW_PREF_TO_STRING and a row of area
 * codes from ODW_PREF_TO_CODE, and the region index picks one code from that row. refresh starts
 * LoadDataAsyncTask, which downloads that area's JSON from the Japan Meteorological Agency data
 * site, parses it with Gson into the nested VPFD classes and swaps the result into placeList on
 * the main thread. setData then asks each Place to build its rows. The preference maps store
 * prefecture and region, and getODWPR converts older stored values.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Card subclass whose state is the selected prefecture, the selected region and the last
 * downloaded placeList.
 */
public class OneDayWeatherCard extends Card {
    // Preference Argument
    static final String ARG_ODW_PREF = "arg_odw_pref";
    /**
     * Index into the selected prefecture's row of ODW_PREF_TO_CODE, stored as an int preference.
     */
    static final String ARG_ODW_REGION = "arg_odw_region";

    // for backward compatibility
    static final String ARG_PREFECTURE = "arg_prefecture";
    static final String ARG_REGION1 = "arg_region1";
    static final String ARG_REGION2 = "arg_region2";
    static final String ARG_REGION3 = "arg_region3";
    static final String ARG_REGION4 = "arg_region4";

    /**
     * Index into ODW_PREF_TO_STRING and ODW_PREF_TO_CODE. Index 12 is 東京都 in the name table.
     */
    static final int ODW_PREF_TOKYO = 12;

    /**
     * Prefecture display names used by getTitle. The position in this array is the prefecture
     * index, so it must stay in the same order as the rows of ODW_PREF_TO_CODE.
     */
    static final String[] ODW_PREF_TO_STRING = {
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
            "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
            "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
            "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
            "鳥取県", "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県",
            "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
    };

    /**
     * One row per prefecture, in the same order as ODW_PREF_TO_STRING. Each code becomes the JSON
     * file name in the download URL, so a region index must be less than its row's length.
     */
    static final String[][] ODW_PREF_TO_CODE = {
            {"011000", "012010", "012020", "013010", "013020", "013030", "014010", "014020", "014030", "015010", "015020", "016010", "016020", "016030", "017010", "017020"},
            {"020010", "020020", "020030"},
            {"030010", "030020", "030030"},
            {"040010", "040020"},
            {"050010", "050020"},
            {"060010", "060020", "060030", "060040"},
            {"070010", "070020", "070030"},
            {"080010", "080020"},
            {"090010", "090020"},
            {"100010", "100020"},
            {"110010", "110020", "110030"},
            {"120010", "120020", "120030"},
            {"130010", "130020", "130030", "130040"},
            {"140010", "140020"},
            {"150010", "150020", "150030", "150040"},
            {"160010", "160020"},
            {"170010", "170020"},
            {"180010", "180020"},
            {"190010", "190020"},
            {"200010", "200020", "200030"},
            {"210010", "210020"},
            {"220010", "220020", "220030", "220040"},
            {"230010", "230020"},
            {"240010", "240020"},
            {"250010", "250020"},
            {"260010", "260020"},
            {"270000"},
            {"280010", "280020"},
            {"290010", "290020"},
            {"300010", "300020"},
            {"310010", "310020"},
            {"320010", "320020", "320030"},
            {"330010", "330020"},
            {"340010", "340020"},
            {"350010", "350020", "350030", "350040"},
            {"360010", "360020"},
            {"370000"},
            {"380010", "380020", "380030"},
            {"390010", "390020", "390030"},
            {"400010", "400020", "400030", "400040"},
            {"410010", "410020"},
            {"420010", "420020", "420030", "420040"},
            {"430010", "430020", "430030", "430040"},
            {"440010", "440020", "440030", "440040"},
            {"450010", "450020", "450030", "450040"},
            {"460010", "460020", "460030", "460040"},
            {"471010", "471020", "471030", "472000", "473000", "474010", "474020"}
    };

    /**
     * Gson fills these classes by matching field names to JSON keys, so renaming a field stops
     * that value from loading. Absent keys leave null or 0.
     */
    static class PointTimeSeries {
        String pointNameJP;
        ArrayList<Integer> temperature;
    }

    /**
     * A speed value of 1 to 6 selects the wind icon. range is a space-separated text range that
     * getView reformats.
     */
    static class Wind {
        String direction;
        String range;
        int speed;
    }

    /**
     * Text of the form date "T" time, which getView cuts apart to get the day and the hour.
     */
    static class TimeDefines {
        String dateTime;
    }

    /**
     * The timeDefines, weather and wind lists are read by the same index i, so each must be at
     * least as long as timeDefines.
     */
    static class AreaTimeSeries {
        ArrayList<TimeDefines> timeDefines;
        ArrayList<String> weather;
        ArrayList<Wind> wind;
    }

    /**
     * Root of the parsed forecast JSON. getView reads only areaTimeSeries and pointTimeSeries.
     */
    static class VPFD {
        AreaTimeSeries areaTimeSeries;
        int firstAreaCode;
        PointTimeSeries pointTimeSeries;
        String publishingOffice;
        String reportDateTime;
    }
    /**
     * Starts at the Tokyo row until setPreference replaces it.
     */
    protected int prefecture = ODW_PREF_TOKYO;
    /**
     * Position within ODW_PREF_TO_CODE[prefecture]. Stored separately from prefecture, so a stale
     * value can fall outside a shorter row.
     */
    protected int region = 0;
    /**
     * Replaced as a whole by LoadDataAsyncTask.onPostExecute rather than changed in place. It
     * holds at most one Place per load.
     */
    protected ArrayList<Place> placeList = new ArrayList<>();

    /**
     * Converts an old prefecture value p and sub-region r1 into {new prefecture index, region
     * indices...}. Pairs not listed return an empty array. For example, p=7, r1=0 gives {1, 0, 1}.
     */
    static int[] getODWPR(int p, int r1) {
        // Entries may repeat a new prefecture with different regions. For example, p=51 and p=52
        // both map to index 45.
        if (p == 0 && r1 == 0) return new int[]{0, 0};
        if (p == 1 && r1 == 0) return new int[]{0, 1, 2};
        if (p == 2 && r1 == 0) return new int[]{0, 3, 4, 5};
        if (p == 3 && r1 == 0) return new int[]{0, 6, 7, 8};
        if (p == 4 && r1 == 0) return new int[]{0, 9, 10};
        if (p == 5 && r1 == 0) return new int[]{0, 11, 12, 13};
        if (p == 6 && r1 == 0) return new int[]{0, 14, 15};
        if (p == 7 && r1 == 0) return new int[]{1, 0, 1};
        if (p == 7 && r1 == 1) return new int[]{1, 2};
        if (p == 8 && r1 == 0) return new int[]{4, 0, 1};
        if (p == 9 && r1 == 0) return new int[]{2, 0};
        if (p == 9 && r1 == 1) return new int[]{2, 1, 2};
        if (p == 10 && r1 == 0) return new int[]{5, 0, 1, 2, 3};
        if (p == 11 && r1 == 0) return new int[]{3, 0};
        if (p == 11 && r1 == 1) return new int[]{3, 1};
        if (p == 12 && r1 == 0) return new int[]{6, 0, 1};
        if (p == 12 && r1 == 1) return new int[]{6, 2};
        if (p == 13 && r1 == 0) return new int[]{7, 0, 1};
        if (p == 14 && r1 == 0) return new int[]{9, 0, 1};
        if (p == 15 && r1 == 0) return new int[]{8, 0, 1};
        if (p == 16 && r1 == 0) return new int[]{10, 0, 1, 2};
        if (p == 17 && r1 == 0) return new int[]{11, 0, 1, 2};
        if (p == 18 && r1 == 0) return new int[]{12, 0};
        if (p == 18 && r1 == 1) return new int[]{12, 1};
        if (p == 18 && r1 == 2) return new int[]{12, 2};
        if (p == 18 && r1 == 3) return new int[]{12, 3};
        if (p == 19 && r1 == 0) return new int[]{13, 0, 1};
        if (p == 20 && r1 == 0) return new int[]{18, 0, 1};
        if (p == 21 && r1 == 0) return new int[]{19, 0, 1, 2};
        if (p == 22 && r1 == 0) return new int[]{14, 0, 1, 2, 3};
        if (p == 23 && r1 == 0) return new int[]{15, 0, 1};
        if (p == 24 && r1 == 0) return new int[]{16, 0, 1};
        if (p == 25 && r1 == 0) return new int[]{17, 0, 1};
        if (p == 26 && r1 == 0) return new int[]{21, 0, 1, 2, 3};
        if (p == 27 && r1 == 0) return new int[]{20, 0, 1};
        if (p == 28 && r1 == 0) return new int[]{22, 0, 1};
        if (p == 29 && r1 == 0) return new int[]{23, 0, 1};
        if (p == 30 && r1 == 0) return new int[]{26, 0};
        if (p == 31 && r1 == 0) return new int[]{27, 0, 1};
        if (p == 32 && r1 == 0) return new int[]{25, 0};
        if (p == 32 && r1 == 1) return new int[]{25, 1};
        if (p == 33 && r1 == 0) return new int[]{24, 0, 1};
        if (p == 34 && r1 == 0) return new int[]{28, 0, 1};
        if (p == 35 && r1 == 0) return new int[]{29, 0, 1};
        if (p == 36 && r1 == 0) return new int[]{31, 0, 1, 2};
        if (p == 37 && r1 == 0) return new int[]{33, 0, 1};
        if (p == 38 && r1 == 0) return new int[]{30, 0, 1};
        if (p == 39 && r1 == 0) return new int[]{32, 0, 1};
        if (p == 40 && r1 == 0) return new int[]{36, 0};
        if (p == 41 && r1 == 0) return new int[]{37, 0, 1, 2};
        if (p == 42 && r1 == 0) return new int[]{35, 0, 1};
        if (p == 43 && r1 == 0) return new int[]{38, 0, 1, 2};
        if (p == 44 && r1 == 0) return new int[]{34, 0, 1, 2, 3};
        if (p == 45 && r1 == 0) return new int[]{39, 0, 1, 2, 3};
        if (p == 46 && r1 == 0) return new int[]{40, 0, 1};
        if (p == 47 && r1 == 0) return new int[]{41, 0, 1, 2, 3};
        if (p == 48 && r1 == 0) return new int[]{42, 0, 1, 2, 3};
        if (p == 49 && r1 == 0) return new int[]{43, 0, 1, 2, 3};
        if (p == 50 && r1 == 0) return new int[]{44, 0, 1, 2, 3};
        if (p == 51 && r1 == 0) return new int[]{45, 0, 1, 2};
        if (p == 51 && r1 == 1) return new int[]{45, 3};
        if (p == 52 && r1 == 0) return new int[]{45, 0, 1, 2};
        if (p == 52 && r1 == 1) return new int[]{45, 3};
        if (p == 53 && r1 == 0) return new int[]{46, 0, 1, 2};
        if (p == 54 && r1 == 0) return new int[]{46, 3};
        if (p == 55 && r1 == 0) return new int[]{46, 4};
        if (p == 56 && r1 == 0) return new int[]{46, 5, 6};
        // Any (p, r1) pair not matched above ends here.
        return new int[]{};
    }

    /**
     * Inner (non-static) class so it can use the card's context when inflating. vpfd must be set
     * before getView is called.
     */
    class Place {
        VPFD vpfd;

        /**
         * Inflates one card_one_day_weather_line row per timeDefines entry and adds it to the
         * place layout. Each row shows day, time span, weather icon, wind icon, wind range and
         * temperature for that index.
         */
        View getView(ViewGroup parent) {
            View result = LayoutInflater.from(context).inflate(
                    R.layout.card_one_day_weather_place, parent, false);
            LinearLayout llOneDayWeatherPlace = result.findViewById(R.id.llOneDayWeatherPlace);
            String prevDay = "";
            // Temperature is also read by index i, so pointTimeSeries.temperature needs an entry
            // for every timeDefines entry.
            for (int i = 0; i < vpfd.areaTimeSeries.timeDefines.size(); i++) {
                LinearLayout llParent = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.card_one_day_weather_line, llOneDayWeatherPlace, false);
                TextView tvDay = llParent.findViewById(R.id.tvDay);
                TextView tvTime = llParent.findViewById(R.id.tvTime);
                TextView tvTemp = llParent.findViewById(R.id.tvTemp);
                ImageView ivWeather = llParent.findViewById(R.id.ivWeather);
                ImageView ivWind = llParent.findViewById(R.id.ivWind);
                TextView tvWindSpeed = llParent.findViewById(R.id.tvWindSpeed);

                // Day
                String dateTime = vpfd.areaTimeSeries.timeDefines.get(i).dateTime;
                // Drops everything from "T" on, then everything up to the last "-", then one
                // leading zero. A day field "05" becomes "5".
                dateTime = Pattern.compile("T.*$").matcher(dateTime).replaceAll("");
                dateTime = Pattern.compile("^.*-").matcher(dateTime).replaceAll("");
                dateTime = Pattern.compile("^0").matcher(dateTime).replaceAll("");
                // tvDay is set only when the day differs from the previous row, so each day's
                // label appears once, on its first row.
                if (prevDay.equals("") || !prevDay.equals(dateTime)) { // first line or a new day
                    tvDay.setText(dateTime + "日");
                }
                prevDay = dateTime;

                // Time
                dateTime = vpfd.areaTimeSeries.timeDefines.get(i).dateTime;
                // Keeps the text between the last "T" and the first ":", i.e. the hour. parseInt
                // then drops any leading zero.
                dateTime = Pattern.compile("^.*T").matcher(dateTime).replaceAll("");
                dateTime = Pattern.compile(":.*$").matcher(dateTime).replaceAll("");
                // Shows a three-hour span that wraps at midnight. Hour 9 gives "9-12時", and hour
                // 21 gives (21+3)%24 = 0, so "21-0時".
                tvTime.setText(Integer.parseInt(dateTime) + "-" + (Integer.parseInt(dateTime) + 3) % 24 + "時");

                // Weather Icon
                String weather = vpfd.areaTimeSeries.weather.get(i);
                // 晴れ uses the sun icon for hours 4 to 17 and the night icon otherwise. Hour 3 and
                // hour 18 both get the night icon.
                if (weather.equals("晴れ") && (Integer.parseInt(dateTime) < 18 && Integer.parseInt(dateTime) > 3))
                    ivWeather.setImageResource(R.drawable.ic_weather_sunny);
                if (weather.equals("晴れ") && !(Integer.parseInt(dateTime) < 18 && Integer.parseInt(dateTime) > 3))
                    ivWeather.setImageResource(R.drawable.ic_weather_clear_night);
                // Any weather text not matched by these comparisons leaves ivWeather with whatever
                // the layout supplies.
                if (weather.equals("くもり")) ivWeather.setImageResource(R.drawable.ic_weather_cloudy);
                if (weather.equals("雨")) ivWeather.setImageResource(R.drawable.ic_weather_rainy);
                if (weather.equals("雪")) ivWeather.setImageResource(R.drawable.ic_weather_snow);
                if (weather.equals("雨または雪"))
                    ivWeather.setImageResource(R.drawable.ic_weather_rainy_snow);

                // Wind Icon
                String wd = vpfd.areaTimeSeries.wind.get(i).direction;
                int ws = vpfd.areaTimeSeries.wind.get(i).speed;
                // Speed code 1 uses a single icon with no direction. Codes 2 to 6 pick an icon by
                // speed band and one of eight directions. A direction outside those eight leaves
                // ivWind unset.
                switch (ws) {
                    case 1: // 0-2mps
                        ivWind.setImageResource(R.drawable.wind_02);
                        break;
                    case 2: // 3-5mps
                        if (wd.equals("北")) ivWind.setImageResource(R.drawable.wind_35_n);
                        if (wd.equals("北東")) ivWind.setImageResource(R.drawable.wind_35_ne);
                        if (wd.equals("東")) ivWind.setImageResource(R.drawable.wind_35_e);
                        if (wd.equals("南東")) ivWind.setImageResource(R.drawable.wind_35_se);
                        if (wd.equals("南")) ivWind.setImageResource(R.drawable.wind_35_s);
                        if (wd.equals("南西")) ivWind.setImageResource(R.drawable.wind_35_sw);
                        if (wd.equals("西")) ivWind.setImageResource(R.drawable.wind_35_w);
                        if (wd.equals("北西")) ivWind.setImageResource(R.drawable.wind_35_nw);
                        break;
                    case 3: // 6-9mps
                        if (wd.equals("北")) ivWind.setImageResource(R.drawable.wind_69_n);
                        if (wd.equals("北東")) ivWind.setImageResource(R.drawable.wind_69_ne);
                        if (wd.equals("東")) ivWind.setImageResource(R.drawable.wind_69_e);
                        if (wd.equals("南東")) ivWind.setImageResource(R.drawable.wind_69_se);
                        if (wd.equals("南")) ivWind.setImageResource(R.drawable.wind_69_s);
                        if (wd.equals("南西")) ivWind.setImageResource(R.drawable.wind_69_sw);
                        if (wd.equals("西")) ivWind.setImageResource(R.drawable.wind_69_w);
                        if (wd.equals("北西")) ivWind.setImageResource(R.drawable.wind_69_nw);
                        break;
                    case 4: // 10-14mps
                        if (wd.equals("北")) ivWind.setImageResource(R.drawable.wind_1014_n);
                        if (wd.equals("北東")) ivWind.setImageResource(R.drawable.wind_1014_ne);
                        if (wd.equals("東")) ivWind.setImageResource(R.drawable.wind_1014_e);
                        if (wd.equals("南東")) ivWind.setImageResource(R.drawable.wind_1014_se);
                        if (wd.equals("南")) ivWind.setImageResource(R.drawable.wind_1014_s);
                        if (wd.equals("南西")) ivWind.setImageResource(R.drawable.wind_1014_sw);
                        if (wd.equals("西")) ivWind.setImageResource(R.drawable.wind_1014_w);
                        if (wd.equals("北西")) ivWind.setImageResource(R.drawable.wind_1014_nw);
                        break;
                    case 5: // 15-19mps
                        if (wd.equals("北")) ivWind.setImageResource(R.drawable.wind_1519_n);
                        if (wd.equals("北東")) ivWind.setImageResource(R.drawable.wind_1519_ne);
                        if (wd.equals("東")) ivWind.setImageResource(R.drawable.wind_1519_e);
                        if (wd.equals("南東")) ivWind.setImageResource(R.drawable.wind_1519_se);
                        if (wd.equals("南")) ivWind.setImageResource(R.drawable.wind_1519_s);
                        if (wd.equals("南西")) ivWind.setImageResource(R.drawable.wind_1519_sw);
                        if (wd.equals("西")) ivWind.setImageResource(R.drawable.wind_1519_w);
                        if (wd.equals("北西")) ivWind.setImageResource(R.drawable.wind_1519_nw);
                        break;
                    case 6: // 20mps
                        if (wd.equals("北")) ivWind.setImageResource(R.drawable.wind_20_n);
                        if (wd.equals("北東")) ivWind.setImageResource(R.drawable.wind_20_ne);
                        if (wd.equals("東")) ivWind.setImageResource(R.drawable.wind_20_e);
                        if (wd.equals("南東")) ivWind.setImageResource(R.drawable.wind_20_se);
                        if (wd.equals("南")) ivWind.setImageResource(R.drawable.wind_20_s);
                        if (wd.equals("南西")) ivWind.setImageResource(R.drawable.wind_20_sw);
                        if (wd.equals("西")) ivWind.setImageResource(R.drawable.wind_20_w);
                        if (wd.equals("北西")) ivWind.setImageResource(R.drawable.wind_20_nw);
                        break;
                    // Codes outside 1 to 6 reuse the strongest band's icons.
                    default:
                        if (wd.equals("北")) ivWind.setImageResource(R.drawable.wind_20_n);
                        if (wd.equals("北東")) ivWind.setImageResource(R.drawable.wind_20_ne);
                        if (wd.equals("東")) ivWind.setImageResource(R.drawable.wind_20_e);
                        if (wd.equals("南東")) ivWind.setImageResource(R.drawable.wind_20_se);
                        if (wd.equals("南")) ivWind.setImageResource(R.drawable.wind_20_s);
                        if (wd.equals("南西")) ivWind.setImageResource(R.drawable.wind_20_sw);
                        if (wd.equals("西")) ivWind.setImageResource(R.drawable.wind_20_w);
                        if (wd.equals("北西")) ivWind.setImageResource(R.drawable.wind_20_nw);
                }

                // Wind Speed
                String windRange = vpfd.areaTimeSeries.wind.get(i).range;
                // Turns the space-separated range into a dash form, then replaces an open upper
                // end. "20 INF" becomes "20-INF" and then "20以上".
                windRange = Pattern.compile(" ").matcher(windRange).replaceAll("-");
                if (Pattern.compile("INF").matcher(windRange).find())
                    windRange = Pattern.compile("-INF").matcher(windRange).replaceAll("以上");
                tvWindSpeed.setText(windRange);

                // Temperature
                tvTemp.setText("" + vpfd.pointTimeSeries.temperature.get(i));

                // Rows are appended in timeDefines order. The finished place view is returned
                // without attaching it, because the inflate call passed false.
                llOneDayWeatherPlace.addView(llParent);
            }
            return result;
        }
    }

    /**
     * Sets the card type and refresh delay. Prefecture and region keep their field defaults until
     * setPreference runs.
     */
    OneDayWeatherCard(Context c, CardListener cl) {
        super(c, cl);
        cardType = TYPE_ONE_DAY_WEATHER;
        // Refresh interval in minutes.
        refreshDelayMin = 180;
    }

    @Override
    void bindView(CardListAdapter.ViewHolder holder) {
        super.bindView(holder);
        // Fills the newly bound holder from placeList, which may still hold an earlier load's
        // data.
        setData();
    }

    @Override
    String getTitle() {
        // The region name comes from OneDayWeatherPreference. If region is past the end of that
        // list, the title ends with an empty region name.
        String[] regions = OneDayWeatherPreference.prefectureToRegion(prefecture);
        String region_str = "";
        if (region < regions.length)
            region_str = regions[region];
        return "一日の天気" + " - " + ODW_PREF_TO_STRING[prefecture] + " " + region_str;
    }

    @Override
    void refresh() {
        super.refresh();
        // Each refresh starts a new task. The card is updated only when that task's onPostExecute
        // runs.
        new LoadDataAsyncTask().execute();//asyncTask
    }

    @Override
    protected boolean setData() {
        CardListAdapter.ViewHolderOneDayWeather holder = (CardListAdapter.ViewHolderOneDayWeather) viewHolder;
        // When the base class reports it has no data to show, any old place views are cleared.
        if (!super.setData()) {
            holder.llPlace.removeAllViews();
            return false;
        }
        // An empty placeList keeps the views already shown. Views are rebuilt only when there is
        // data.
        if (placeList.size() == 0) return true;
        // Old views are removed before rebuilding, so repeated calls do not stack duplicate
        // places.
        holder.llPlace.removeAllViews();
        for (int i = 0; i < placeList.size(); i++) {
            View vPlace = placeList.get(i).getView(holder.llPlace);
            holder.llPlace.addView(vPlace);
        }
        return true;
    }

    @Override
    Preference getPreference() {
        Preference result = super.getPreference();
        // Only the new keys are written back, so a card loaded from the old keys is saved in the
        // new form.
        result.intMap.put(ARG_ODW_PREF, prefecture);
        result.intMap.put(ARG_ODW_REGION, region);
        return result;
    }

    @Override
    void setPreference(Preference preference) {
        super.setPreference(preference);
        // The new key takes precedence. The old ARG_PREFECTURE value is converted only when
        // ARG_ODW_PREF is absent, and then only with r1 = 0, so its first listed region is used.
        if (preference.intMap.containsKey(ARG_ODW_PREF))
            prefecture = preference.intMap.get(ARG_ODW_PREF);
        else if (preference.intMap.containsKey(ARG_PREFECTURE)) {
            // pr[0] is the new prefecture index and pr[1] is its first region.
            int[] pr = getODWPR(preference.intMap.get(ARG_PREFECTURE), 0);
            prefecture = pr[0];
            region = pr[1];
        }

        // Checked after both branches, so an explicit region overrides the region taken from the
        // old-key conversion.
        if (preference.intMap.containsKey(ARG_ODW_REGION))
            region = preference.intMap.get(ARG_ODW_REGION);
    }

    protected class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
        // Filled off the main thread and handed to the card in onPostExecute.
        private final ArrayList<Place> loadedPlaceList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            //ProgressBarのインジケータを表示
            loading = true;
            // Notifies the listener so it can redraw the card while loading is true.
            if (cardListener != null) cardListener.onCardContentsChanged(instance);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This runs on a background thread. The list starts empty, so a null response leaves
            // it empty.
            loadResult = false;
            Gson gson = new Gson();
            String response;
            // The prefecture and region indices select the file code. Both must be in range for
            // their arrays.
            response = Card.httpGetString("https://www.data.jma.go.jp/fcd/yoho/wdist/jp/data/wdist/VPFD/" + ODW_PREF_TO_CODE[prefecture][region] + ".json");
            if (response != null) {
                Place place = new Place();
                // TypeToken gives Gson the target type. A body that is not valid JSON makes
                // fromJson throw here, and nothing catches it.
                place.vpfd = gson.fromJson(response, new TypeToken<VPFD>() {
                }.getType());
                loadedPlaceList.add(place);
            }
            // True whenever any body was returned, even if the parsed VPFD lacks fields that
            // getView reads.
            loadResult = response != null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the list swap happens there. A failed load replaces
            // placeList with an empty list, and setData then keeps the old views.
            placeList = loadedPlaceList;
            //ProgressBarのインジケータを非表示
            loading = false;
            if (cardListener != null) cardListener.onCardContentsChanged(instance);
        }
    }
}
