/*
 * Shows a series of AMeDAS chart images for one chart type and region and lets the user page
 * through them. refresh() runs LoadDataAsyncTask, which downloads an index script and pulls up to
 * MAX_DATA_COUNT image file names out of it. It builds one URL per name into MyData objects, then
 * on the UI thread replaces myDataList and prefetches every image with Picasso. bindView and
 * setData show the entry at currentIndex, starting from 0, and the previous and next buttons move
 * that index while prefetching the neighbouring image. chartType and region are read from and
 * written back to a Preference map under the ARG_ keys, which AmedasPreference also uses for its
 * intent extras.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * アメダスデータを表示するカード
 */
public class AmedasCard extends Card {
    // 設定画面から渡される情報のキー
    static final String ARG_CHART_TYPE = "arg_chart_type";
    /**
     * Both keys are shared with AmedasPreference's intent extras and with the Preference int map,
     * so renaming one breaks the round trip of settings.
     */
    static final String ARG_REGION = "arg_region";

    // チャートの種類
    static final int CHART_TYPE_TEMP = 0; // 気温
    /**
     * Each chart type value is an index into CHART_TYPE_TO_STRING and CHART_TYPE_TO_URL, so the
     * constants and both arrays must keep the same order; CHART_TYPE_RAIN (1) gives the label 降水量
     * and the path segment "rain".
     */
    static final int CHART_TYPE_RAIN = 1; // 降水量
    static final int CHART_TYPE_WIND = 2; // 風
    static final int CHART_TYPE_SNOW = 3; // 積雪
    static final String[] CHART_TYPE_TO_STRING = {"気温", "降水量", "風", "積雪"};
    static final String[] CHART_TYPE_TO_URL = {"temp", "rain", "wind", "snow"};

    // 地域
    static final int REGION_ZENKOKU = 0; // 全国
    static final int REGION_HOKKAIDO_NORTHWEST = 1; // 北海道(北西部)
    static final int REGION_HOKKAIDO_EAST = 2; // 北海道(東部)
    static final int REGION_HOKKAIDO_SOUTHWEST = 3; // 北海道(南西部)
    static final int REGION_TOHOKU_NORTH = 4; // 東北(北部)
    static final int REGION_TOHOKU_SOUTH = 5; // 東北(南部)
    static final int REGION_KANTO = 6; // 関東
    static final int REGION_KOSHIN = 7; // 甲信
    static final int REGION_HOKURIKU_EAST = 8; // 北陸(東部)
    static final int REGION_HOKURIKU_WEST = 9; // 北陸(西部)
    static final int REGION_TOKAI = 10; // 東海
    static final int REGION_KINKI = 11; // 近畿
    static final int REGION_TYUGOKU = 12; // 中国
    static final int REGION_SHIKOKU = 13; // 四国
    static final int REGION_KYUSHU_NORTH = 14; // 九州(北部)
    static final int REGION_KYUSHU_SOUTH = 15; // 九州(南部)
    static final int REGION_AMAMI = 16; // 奄美
    static final int REGION_OKINAWA = 17; // 沖縄 大東島
    static final int REGION_MIYAKO = 18; // 宮古島 八重山
    /**
     * Indexed by the REGION_ constants and shown in this order by AmedasPreference's spinner,
     * whose position is saved as the region value; it must keep its 19 entries aligned with
     * REGION_TO_URL.
     */
    static final String[] REGION_TO_STRING = {"全国",
            "北海道(北西部)", "北海道(東部)", "北海道(南西部)",
            "東北(北部)", "東北(南部)",
            "関東",
            "甲信",
            "北陸(東部)", "北陸(西部)",
            "東海",
            "近畿",
            "中国",
            "四国",
            "九州(北部)", "九州(南部)",
            "奄美",
            "沖縄 大東島", "宮古島 八重山",
    };
    /**
     * Path segment for each region in the image URL, in the same order as REGION_TO_STRING;
     * REGION_KANTO (6) maps to "206".
     */
    static final String[] REGION_TO_URL = {"000", "201", "202", "203", "204", "205", "206", "207",
            "208", "209", "210", "211", "212", "213", "214", "215", "216", "217", "219",
    };
    // 都道府県と地域の対応表(添字が都道府県、値が地域)
    static final int[] PREFECTURE_TO_REGION = {
            REGION_HOKKAIDO_NORTHWEST,REGION_HOKKAIDO_NORTHWEST,
            REGION_HOKKAIDO_EAST,REGION_HOKKAIDO_EAST,
            REGION_HOKKAIDO_SOUTHWEST,REGION_HOKKAIDO_SOUTHWEST,REGION_HOKKAIDO_SOUTHWEST,
            REGION_TOHOKU_NORTH,REGION_TOHOKU_NORTH,REGION_TOHOKU_NORTH,
            REGION_TOHOKU_SOUTH,REGION_TOHOKU_SOUTH,REGION_TOHOKU_SOUTH,
            REGION_KANTO,REGION_KANTO,REGION_KANTO,REGION_KANTO,REGION_KANTO,REGION_KANTO,REGION_KANTO,
            REGION_KOSHIN,REGION_KOSHIN,
            REGION_HOKURIKU_EAST,
            REGION_HOKURIKU_WEST,REGION_HOKURIKU_WEST,REGION_HOKURIKU_WEST,
            REGION_TOKAI,REGION_TOKAI,REGION_TOKAI,REGION_TOKAI,
            REGION_KINKI,REGION_KINKI,REGION_KINKI,REGION_KINKI,REGION_KINKI,REGION_KINKI,
            REGION_TYUGOKU,REGION_TYUGOKU,REGION_TYUGOKU,REGION_TYUGOKU,
            REGION_SHIKOKU,REGION_SHIKOKU,REGION_SHIKOKU,REGION_SHIKOKU,
            REGION_TYUGOKU,
            REGION_KYUSHU_NORTH,REGION_KYUSHU_NORTH,REGION_KYUSHU_NORTH,REGION_KYUSHU_NORTH,REGION_KYUSHU_NORTH,
            REGION_KYUSHU_SOUTH,REGION_KYUSHU_SOUTH,
            REGION_AMAMI,
            REGION_OKINAWA,REGION_OKINAWA,
            REGION_MIYAKO,REGION_MIYAKO,
    };

    // データを取得する数
    static final int MAX_DATA_COUNT = 10;

    // 各画面の設定情報
    protected int chartType = CHART_TYPE_RAIN; // チャートの種類
    /**
     * These defaults, rain for Kanto, apply until setPreference supplies stored values.
     */
    protected int region = REGION_KANTO; // 地域

    // データの配列
    protected ArrayList<MyData> myDataList = new ArrayList<>();
    /**
     * Position in myDataList of the shown image; 0 is the entry the card calls newest, and
     * "previous" moves toward higher indexes.
     */
    protected int currentIndex = 0;

    /**
     * データクラス
     * カードにセットするデータを保持するクラス
     */
    static class MyData {
        /**
         * One downloadable chart image, identified only by its URL.
         */
        String url = "";
        MyData(String url) {
            this.url = url;
        }
        // データを取得する
        void fetch(Context context) {
            // Nothing is prefetched until the static card width is known and a context exists; the
            // resize and centerInside match setImageToView so the prefetched image fits the
            // request made when it is displayed.
            if (cardWidth == 0 || context == null) return;
            // 画像を事前に読み込む
            Picasso.with(context).load(url)
                .resize(cardWidth, cardWidth).centerInside()
                .fetch();
        }
    }

    AmedasCard(Context context, CardListener cardListener) {
        super(context, cardListener);
        this.cardType = TYPE_AMEDAS; // アメダス
        this.refreshDelayMin = 60;
    }

    /**
     * ビューを関連付ける
     */
    @Override
    void bindView(CardListAdapter.ViewHolder viewHolder) {
        super.bindView(viewHolder);
        // Every bind goes back to index 0, so a recycled view always starts at the first entry;
        // super.bindView must run first because setData and the listeners use the holder it
        // stores.
        currentIndex = 0;
        setData();

        // ボタンのリスナーを設定
        CardListAdapter.ViewHolderAmedas viewHolderAmedas = (CardListAdapter.ViewHolderAmedas)viewHolder;
        viewHolderAmedas.bPrevious.setOnClickListener(previousButtonOnClickListener);
        viewHolderAmedas.bNext.setOnClickListener(nextButtonOnClickListener);
    }

    /**
     * カードのタイトルを取得する
     */
    @Override
    String getTitle() {
        // chartType and region index the label arrays directly, so a stored value outside 0–3 or
        // 0–18 throws ArrayIndexOutOfBoundsException here.
        return "アメダス - " + CHART_TYPE_TO_STRING[chartType] + " " + REGION_TO_STRING[region];
    }

    /**
     * カードを更新する
     */
    @Override
    void refresh() {
        super.refresh();
        // Each call starts a new task; the list is replaced only when that task's onPostExecute
        // runs.
        new LoadDataAsyncTask().execute();
    }

    /**
     * ビューにデータをセットする
     */
    @Override
    protected boolean setData() {
        if (!super.setData()) {
            // データをセットできない場合は画像を消す
            ((CardListAdapter.ViewHolderAmedas)viewHolder).ivMain.setImageDrawable(null);
            return false;
        }
        // Covers an empty list before the first load finishes, and an index left past the end
        // after a reload returned fewer entries; in both cases the image is left untouched.
        if (currentIndex >= myDataList.size()) {
            return false;
        }

        // The first display uses the loading placeholder, then all entries are prefetched so that
        // later paging finds them ready.
        setImageToView(true);
        fetchAll();
        return true;
    }

    // 前のデータをセットする
    protected void setDataPrevious() {
        // Moving to an older entry needs a higher index; with 10 entries the index can rise to 9,
        // and at 9 only the message is shown.
        if (currentIndex < myDataList.size()-1) {
            currentIndex++;
            setImageToView(false);
            fetchPrevious(); // 前の前のデータを取得しておく
        } else {
            cardListener.onCardShowMessage(this.instance, "これ以上前のデータはありません");
        }
    }

    // 次のデータをセットする
    protected void setDataNext() {
        // Index 0 is the lower bound; at 0 the user is told this is the newest data.
        if (currentIndex>0) {
            currentIndex--;
            setImageToView(false);
            fetchNext(); // 次の次のデータを取得しておく
        } else {
            cardListener.onCardShowMessage(this.instance, "最新のデータです");
        }
    }

    // ImageViewにdrawableをセットする
    protected void setImageToView(boolean setPlaceHolder) {
        CardListAdapter.ViewHolderAmedas viewHolderAmedas = (CardListAdapter.ViewHolderAmedas)this.viewHolder;
        // With the placeholder the view shows a loading image while the download runs; without it,
        // as used when paging, the image already in the view stays until the new one arrives. Both
        // paths record the outcome in loadResult and call showLoadResult from Picasso's callback.
        if (setPlaceHolder) {
            Picasso.with(context).load(myDataList.get(currentIndex).url)
                .resize(cardWidth, cardWidth)
                .placeholder(R.drawable.message_loading_image)
                .centerInside()
                .into(viewHolderAmedas.ivMain, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadResult = true;
                        showLoadResult();
                    }
                    @Override
                    public void onError() {
                        loadResult = false;
                        showLoadResult();
                    }
                });
        } else {
            Picasso.with(context).load(myDataList.get(currentIndex).url)
                .resize(cardWidth, cardWidth)
                .noPlaceholder()
                .centerInside()
                .into(viewHolderAmedas.ivMain, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadResult = true;
                        showLoadResult();
                    }
                    @Override
                    public void onError() {
                        loadResult = false;
                        showLoadResult();
                    }
                });
        }
    }

    // すべてのデータを取得する
    protected void fetchAll() {
        // Prefetches every entry, at most MAX_DATA_COUNT of them; MyData.fetch returns early while
        // the width is unknown.
        for (MyData myData : myDataList) {
            myData.fetch(context);
        }
    }

    // デフォルト(最新の)データだけ取得する
    protected void fetchDefault() {
        MyData myData;
        // Requires a non-empty list; on an empty myDataList get(0) throws
        // IndexOutOfBoundsException.
        myData = myDataList.get(0);
        myData.fetch(context);
    }

    // 前の画像のデータを取得する
    protected void fetchPrevious() {
        MyData myData;
        // Fetches only when an older entry exists beyond the current one.
        if (currentIndex<myDataList.size()-1) {
            myData = myDataList.get(currentIndex+1);
            myData.fetch(context);
        }
    }

    // 次の画像のデータを取得する
    protected void fetchNext() {
        MyData myData;
        // Fetches only when a newer entry exists, that is when currentIndex is above 0.
        if (currentIndex>0) {
            myData = myDataList.get(currentIndex-1);
            myData.fetch(context);
        }
    }

    /**
     * 前へボタン処理
     */
    protected View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
        // Attached to bPrevious in bindView; each click moves one entry toward higher indexes.
        @Override
        public void onClick(View v) {
            setDataPrevious();
        }
    };

    /**
     * 次へボタン処理
     */
    protected View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
        // Attached to bNext in bindView; each click moves one entry toward index 0.
        @Override
        public void onClick(View v) {
            setDataNext();
        }
    };

    /**
     * データをネットからダウンロードして配列に保存する非同期タスク
     */
    protected class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
        // Filled off the main thread and handed to the card in onPostExecute.
        private final ArrayList<MyData> loadedDataList = new ArrayList<>();

        /**
         * 開始
         */
        @Override
        protected void onPreExecute() {
            // プログレスバーを表示する
            loading = true;
            // Setting loading before the listener call lets the card show its progress state when
            // it is redrawn.
            if (cardListener != null) {
                cardListener.onCardContentsChanged(instance);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Matcher matcher;
            String fileName;
            // A null result means the download failed: loadResult turns false and no entries are
            // built, but onPostExecute still runs and replaces myDataList with the empty
            // loadedDataList.
            String data = httpGetString("https://www.jma.go.jp/jp/amedas/hisjs/AmedasRain.js");
            if (data == null) {
                loadResult = false;
                return null;
            }

            String[] splited = data.split("\n");
            // The first line of the script is skipped and at most MAX_DATA_COUNT lines follow:
            // with 15 lines i runs from 1 to 10, giving 10 entries, and with 4 lines i runs from 1
            // to 3, giving 3.
            for (int i = 1; (i<=MAX_DATA_COUNT) && (i < splited.length); i++) {
                // The first pattern strips everything up to ImageInfo(" and the second strips from
                // the next quote through the last ");, leaving the quoted file name; for f
                // ImageInfo("a.png",1); the steps give a.png",1); and then a.png. A line that
                // matches neither pattern is kept whole.
                matcher = Pattern.compile("^.*ImageInfo\\(\"").matcher(splited[i]);
                fileName = matcher.replaceFirst("");
                matcher = Pattern.compile("\".*\\);").matcher(fileName);
                fileName = matcher.replaceFirst("");
                // The URL joins the chart type segment, the region code and the file name; with
                // the defaults the segments are rain and 206.
                String url = "https://www.jma.go.jp/jp/amedas/imgs/" + CHART_TYPE_TO_URL[chartType] + "/" + REGION_TO_URL[region] + "/" + fileName;
                MyData myData = new MyData(url);

                // 配列に追加
                loadedDataList.add(myData);
            }

            // Success is reported even when the script had no lines after the first, which leaves
            // an empty list.
            loadResult = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the swap cannot interleave with a button click;
            // currentIndex is not reset here and is checked against the new size by setData.
            myDataList = loadedDataList;
            fetchAll();
            loading = false;
            if (cardListener != null) {
                cardListener.onCardContentsChanged(instance);
            }
        }
    }

    /**
     * このカードの固有の設定情報を連想配列に保持して返す
     */
    @Override
    Preference getPreference() {
        Preference preference = super.getPreference();

        // Stored under the same keys that setPreference reads back.
        preference.intMap.put(ARG_CHART_TYPE, chartType);
        preference.intMap.put(ARG_REGION, region);
        return preference;
    }

    /**
     * 連想配列からこのカードの固有の設定情報を設定する
     */
    @Override
    void setPreference(Preference preference) {
        super.setPreference(preference);

        // Keys absent from the map keep the current values; values that are present are taken
        // without a range check.
        if (preference.intMap.containsKey(ARG_CHART_TYPE)) chartType = preference.intMap.get(ARG_CHART_TYPE);
        if (preference.intMap.containsKey(ARG_REGION)) region = preference.intMap.get(ARG_REGION);
    }
}
