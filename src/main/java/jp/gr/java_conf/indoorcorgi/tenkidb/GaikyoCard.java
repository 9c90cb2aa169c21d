/*
 * Shows one block of forecast overview text for a prefecture index. refresh starts
 * LoadDataAsyncTask, which sets loading and notifies the listener, then fetches the page and pulls
 * out the text on a background thread into gaikyo and loadResult, then clears loading and notifies
 * again. setData copies gaikyo into the card's view. The prefecture index is saved and restored
 * through the Preference intMap under ARG_PREFECTURE.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 天気概況: the overview text (today and tomorrow) of the chosen area's forecast page, which the
 * site keeps under the same codes as the week page.
 */
public class GaikyoCard extends Card {
    // 設定画面から渡される情報のキー。値は PREFECTURE_TO_STRING の添字
    static final String ARG_PREFECTURE = "arg_prefecture";

    /**
     * Index into both PREFECTURE_TO_STRING and OneWeekWeatherCard.PREFECTURE_TO_URL, so every
     * value must be valid in both arrays; it stays Tokyo while no saved value exists.
     */
    protected int prefecture = PREFECTURE_TOKYO;
    /**
     * Holds the last text that was found; a failed load leaves it unchanged.
     */
    protected String gaikyo = "";

    GaikyoCard(Context context, CardListener cardListener) {
        super(context, cardListener);
        // Must match the "arg_card_type" value that GaikyoPreference returns.
        cardType = TYPE_GAIKYO;
        refreshDelayMin = 180;
    }

    @Override
    void bindView(CardListAdapter.ViewHolder viewHolder) {
        super.bindView(viewHolder);
        setData();
    }

    @Override
    String getTitle() {
        return "天気概況 - " + PREFECTURE_TO_STRING[prefecture];
    }

    @Override
    void refresh() {
        super.refresh();
        new LoadDataAsyncTask().execute();
    }

    @Override
    protected boolean setData() {
        // The holder is cast before the base check, and when that check fails the text is cleared
        // so no earlier text stays on a reused view.
        CardListAdapter.ViewHolderGaikyo holder = (CardListAdapter.ViewHolderGaikyo) viewHolder;
        if (!super.setData()) {
            holder.tvMain.setText("");
            return false;
        }
        holder.tvMain.setText(gaikyo);
        return true;
    }

    @Override
    Preference getPreference() {
        Preference preference = super.getPreference();
        preference.intMap.put(ARG_PREFECTURE, prefecture);
        return preference;
    }

    @Override
    void setPreference(Preference preference) {
        super.setPreference(preference);
        // A missing key keeps the current index.
        if (preference.intMap.containsKey(ARG_PREFECTURE)) prefecture = preference.intMap.get(ARG_PREFECTURE);
    }

    protected class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            loading = true;
            if (cardListener != null) cardListener.onCardContentsChanged(instance);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String html = httpGetString("https://www.jma.go.jp/jp/yoho/" + OneWeekWeatherCard.PREFECTURE_TO_URL[prefecture] + ".html");
            // 概況は <pre class="textframe"> の中にある。見つからなければ読み込み失敗とする
            Matcher matcher = Pattern.compile("<pre class=\"textframe\">(.*?)</pre>", Pattern.DOTALL).matcher(html == null ? "" : html);
            if (!matcher.find()) {
                loadResult = false;
                return null;
            }
            // The match is non-greedy and DOTALL, so only the first pre block is taken, even
            // across line breaks. Tags inside it are removed and the result is trimmed; for
            // example <pre class="textframe">東京の概況</pre> yields 東京の概況.
            gaikyo = matcher.group(1).replaceAll("<[^>]*>", "").trim();
            loadResult = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            if (cardListener != null) cardListener.onCardContentsChanged(instance);
        }
    }
}
