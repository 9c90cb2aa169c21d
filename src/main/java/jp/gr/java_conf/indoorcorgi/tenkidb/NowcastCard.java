/*
 * Shows a card with one JMA nowcast image at a time, rain or thunder, for one region, with buttons
 * that step through the frames. refresh starts LoadDataAsyncTask, which downloads the JavaScript
 * index files, pulls image file names out of their ImageInfo lines and turns them into image URLs.
 * On the main thread that list replaces myDataList and every image is prefetched through Picasso.
 * bindView picks a start index for the chart type and shows that frame; Previous raises
 * currentIndex and Next lowers it toward 0, each prefetching the neighbour in that direction.
 * chartType and region are read from and written back to the card Preference.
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

public class NowcastCard extends Card
{
    /**
     * These key names are used both in the card Preference intMap and as the intent extras of
     * NowcastPreference; chart type values index CHART_TYPE_TO_STRING.
     */
    final static String ARG_CHART_TYPE = "arg_chart_type";
    final static int CHART_TYPE_RAIN = 0;
    final static int CHART_TYPE_THUNDER = 1;
    final static String[] CHART_TYPE_TO_STRING = {
            "降水", "雷"
    };
    final static String ARG_REGION = "arg_region";
    final static int REGION_ZENKOKU = 0;
    final static int REGION_HOKKAIDO_NORTHWEST = 1;
    final static int REGION_HOKKAIDO_EAST = 2;
    final static int REGION_HOKKAIDO_SOUTHWEST = 3;
    final static int REGION_TOHOKU_NORTH = 4;
    final static int REGION_TOHOKU_SOUTH = 5;
    final static int REGION_KANTO = 6;
    final static int REGION_KOSHIN = 7;
    final static int REGION_HOKURIKU_EAST = 8;
    final static int REGION_HOKURIKU_WEST = 9;
    final static int REGION_TOKAI = 10;
    final static int REGION_KINKI = 11;
    final static int REGION_TYUGOKU = 12;
    final static int REGION_SHIKOKU = 13;
    final static int REGION_KYUSHU_NORTH = 14;
    final static int REGION_KYUSHU_SOUTH = 15;
    final static int REGION_AMAMI = 16;
    final static int REGION_OKINAWA = 17;
    final static int REGION_MIYAKO = 18;

    /**
     * Indexed by the REGION_ constants, 0 to 18; this array and REGION_TO_URL must keep the same
     * order and 19 entries, since getTitle and doInBackground index them with the same region
     * value.
     */
    final static String[] REGION_TO_STRING = {
            "全国", "北海道(北西部)", "北海道(東部)", "北海道(南西部)", "東北(北部)", "東北(南部)", "関東",
            "甲信", "北陸(東部)", "北陸(西部)", "東海", "近畿", "中国", "四国",
            "九州(北部)", "九州(南部)", "奄美", "沖縄 大東島", "宮古島 八重山"
    };
    // Webアクセス時のサイトディレクトリ名を格納
    final static String[] REGION_TO_URL = {
            "000", "201", "202", "203", "204", "205", "206",
            "207", "208", "209", "210", "211", "212", "213",
            "214", "215", "216", "218", "219"
    };
    // 都道府県から地方を番号だけで応答する配列
    final static int[] PREFECTURE_TO_REGION = {
            REGION_HOKKAIDO_NORTHWEST, REGION_HOKKAIDO_NORTHWEST,    // 北海道
            REGION_HOKKAIDO_EAST, REGION_HOKKAIDO_EAST,
            REGION_HOKKAIDO_SOUTHWEST, REGION_HOKKAIDO_SOUTHWEST,
            REGION_HOKKAIDO_SOUTHWEST,
            REGION_TOHOKU_NORTH, REGION_TOHOKU_NORTH, REGION_TOHOKU_NORTH,    // 東北
            REGION_TOHOKU_SOUTH, REGION_TOHOKU_SOUTH, REGION_TOHOKU_SOUTH,
            REGION_KANTO, REGION_KANTO, REGION_KANTO, REGION_KANTO,    // 関東
            REGION_KANTO, REGION_KANTO, REGION_KANTO,
            REGION_KOSHIN, REGION_KOSHIN,    // 甲信
            REGION_HOKURIKU_EAST, REGION_HOKURIKU_WEST,    // 北陸
            REGION_HOKURIKU_WEST, REGION_HOKURIKU_WEST,
            REGION_TOKAI, REGION_TOKAI, REGION_TOKAI, REGION_TOKAI,    // 東海
            REGION_KINKI, REGION_KINKI, REGION_KINKI, REGION_KINKI,    // 近畿
            REGION_KINKI, REGION_KINKI,
            REGION_TYUGOKU, REGION_TYUGOKU, REGION_TYUGOKU, REGION_TYUGOKU,    // 中国
            REGION_SHIKOKU, REGION_SHIKOKU, REGION_SHIKOKU, REGION_SHIKOKU,    // 四国
            REGION_TYUGOKU,
            REGION_KYUSHU_NORTH, REGION_KYUSHU_NORTH, REGION_KYUSHU_NORTH,    // 九州
            REGION_KYUSHU_NORTH, REGION_KYUSHU_NORTH,
            REGION_KYUSHU_SOUTH, REGION_KYUSHU_SOUTH,    // 九州(南部)
            REGION_AMAMI,    // 奄美
            REGION_OKINAWA, REGION_OKINAWA,    // 沖縄
            REGION_MIYAKO, REGION_MIYAKO        // 宮古
    };

    /**
     * Caps on how many image URLs doInBackground keeps per chart type; they bound myDataList and
     * so the highest reachable currentIndex.
     */
    final static int MAX_DATA_COUNT_RAIN = 30;
    final static int MAX_DATA_COUNT_THUNDER = 22;

    /**
     * Index into CHART_TYPE_TO_STRING and into the REGION arrays; a value outside those ranges
     * makes getTitle and doInBackground throw.
     */
    protected int chartType = CHART_TYPE_RAIN;
    protected int region = REGION_ZENKOKU;
    /**
     * Replaced as a whole in onPostExecute; currentIndex is only usable below its size, which
     * setData and the button handlers check before reading it.
     */
    protected ArrayList<MyData> myDataList = new ArrayList<>();
    protected int currentIndex = 0;

    // データを保持するクラス
    static class MyData
    {
        String url = "";

        MyData(String url)
        {
            this.url = url;
        }

        void fetch(Context context)
        {
            // Without a card width there is no target size, so nothing is prefetched; the resize
            // and centerInside match the request that setImageToView makes.
            if (cardWidth == 0 || context == null)
                return;

            Picasso.with(context).load(url).resize(cardWidth, cardWidth).centerInside().fetch();
        }
    }

    /**
     * onPreExecute marks the card loading, doInBackground downloads and parses, and onPostExecute
     * swaps in the new list, prefetches it and clears loading. Each refresh creates and runs a new
     * instance.
     */
    protected class LoadDataAsyncTask extends AsyncTask<Void, Void, Void>
    {
        // Filled off the main thread and handed to the card in onPostExecute.
        private final ArrayList<MyData> loadedDataList = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            loading = true;
            // ロードを開始したことを通知
            if (cardListener != null)
                cardListener.onCardContentsChanged(instance);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            int maxCount = 0;        // データの最大数
            int count = 0;            // データを格納した数
            String str = null;
            switch (chartType) {
                case CHART_TYPE_RAIN:
                    maxCount = MAX_DATA_COUNT_RAIN;
                    // HTTPからJavaScriptを取得
                    String strNowcast
                            = httpGetString("https://www.jma.go.jp/jp/radnowc/hisjs/nowcast.js");
                    String strRadar
                            = httpGetString("https://www.jma.go.jp/jp/radnowc/hisjs/radar.js");
                    // Either download failing ends the load with loadResult false; onPostExecute
                    // still runs and installs the empty loadedDataList.
                    if (strNowcast == null || strRadar == null) {
                        loadResult = false;
                        return null;
                    }
                    // The two files are joined into one text, so only the nowcast file's first
                    // line is skipped below; the radar file's first line is tested like any other.
                    str = strNowcast + "\n" + strRadar;
                    break;
                case CHART_TYPE_THUNDER:
                    maxCount = MAX_DATA_COUNT_THUNDER;
                    str = httpGetString(
                            "https://www.jma.go.jp/jp/radnowc/hisjs/thunder.js");
                    if (str == null) {
                        loadResult = false;
                        return null;
                    }
                    break;
            }

            String[] strArray = str.split("\n");
            // 0行目はjsのコード
            for (int i = 1; i < strArray.length; ++i) {
                String line = strArray[i];
                // Removes everything up to and including ImageInfo(" so only the argument text is
                // left; lines without it are skipped.
                Pattern p = Pattern.compile("^.*ImageInfo\\(\"");
                Matcher m = p.matcher(line);
                if (!m.find())
                    continue;
                line = m.replaceFirst("");

                // The greedy match removes from the first remaining quote to the last ");". For
                // example, a line ending ImageInfo("a-00.png", 1); becomes a-00.png, then
                // 000/a-00.png for region 0, then radar/000/a-00.png for rain, then the full URL
                // under imgs/.
                p = Pattern.compile("\".*\\);");
                m = p.matcher(line);
                line = m.replaceFirst("");

                line = REGION_TO_URL[region] + "/" + line;
                switch (chartType) {
                    case CHART_TYPE_RAIN:
                        // 降水だけ独自ルールでエリアを変えている
                        p = Pattern.compile("\\-00\\.png");
                        // For rain, names containing -00.png go under radar/ and all others under
                        // nowcast/; every thunder name goes under thunder/.
                        m = p.matcher(line);
                        if (m.find())  // -00.pngをふくむものは地方ごとの画像データ
                            line = "radar/" + line;
                        else
                            line = "nowcast/" + line;
                        break;
                    case CHART_TYPE_THUNDER:
                        line = "thunder/" + line;
                        break;
                }
                String url = "https://www.jma.go.jp/jp/radnowc/imgs/" + line;

                loadedDataList.add(new MyData(url));

                // Parsing stops at maxCount, for example after 30 rain frames even when the text
                // lists more.
                ++count;
                if (count >= maxCount)
                    break;
            }
            loadResult = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // This runs on the main thread, so setData and the buttons only ever see a complete
            // list, swapped in with a single assignment.
            myDataList = loadedDataList;
            // データ取得したらsetDataでカードに表示するよりも
            // 先に画像のプリフェッチを実行する
            // カード更新時に最初の画像だけロードして次からはロード済みを表示させるため
            fetchAll();

            loading = false;
            // ロードを終了したことを通知
            if (cardListener != null)
                cardListener.onCardContentsChanged(instance);
        }
    }

    NowcastCard(Context c, CardListener cl)
    {
        super(c, cl);

        // Must match the "arg_card_type" that NowcastPreference returns.
        cardType = TYPE_NOWCAST;
        refreshDelayMin = 60;
    }

    @Override
    void bindView(CardListAdapter.ViewHolder vh)
    {
        super.bindView(vh);

        // ビューホルダーのUIにアクセスするためのアクセサ
        CardListAdapter.ViewHolderNowcast vhNow = (CardListAdapter.ViewHolderNowcast) viewHolder;

        // Every bind resets currentIndex to the chart's start frame, 12 for rain and 6 for
        // thunder, with 5 or 10 minute labels; setData shows nothing when the list is shorter than
        // that.
        switch (chartType) {
            case CHART_TYPE_RAIN:
                vhNow.bPrevious.setText("5分前");
                vhNow.bNext.setText("5分後");
                currentIndex = 12;
                break;
            case CHART_TYPE_THUNDER:
                vhNow.bPrevious.setText("10分前");
                vhNow.bNext.setText("10分後");
                currentIndex = 6;
                break;
        }
        // setData loads the frame at currentIndex, so the index has to be set first.
        setData();

        vhNow.bPrevious.setOnClickListener(previousButtonOnClickListener);
        vhNow.bNext.setOnClickListener(nextButtonOnClickListener);
    }

    @Override
    String getTitle()
    {
        // For example, chartType 1 and region 6 give ナウキャスト - 雷 関東.
        return "ナウキャスト - " + CHART_TYPE_TO_STRING[chartType] + " " + REGION_TO_STRING[region];
    }

    @Override
    void refresh()
    {
        super.refresh();

        // Each call starts a separate task, whose result replaces myDataList when it finishes.
        new LoadDataAsyncTask().execute();
    }

    @Override
    protected boolean setData()
    {
        // When Card's own check fails, the image is cleared so no earlier frame stays on the card.
        if (!super.setData()) {
            CardListAdapter.ViewHolderNowcast vhNow = (CardListAdapter.ViewHolderNowcast) viewHolder;
            vhNow.ivMain.setImageDrawable(null);
            return false;
        }

        // データの個数が足りないときは何もしない
        if (currentIndex >= myDataList.size())
            return false;

        // 読み込み中画像を表示して画像を設定
        setImageToView(true);

        // 全データをプリフェッチ
        fetchAll();

        return true;
    }

    protected View.OnClickListener previousButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setDataPrevious();
        }
    };

    protected void setDataPrevious()
    {
        // Moves one step up the list. At size minus 1, for example index 29 of 30, it shows a
        // message instead. An empty list gives a limit of -1, so it also shows the message.
        if (currentIndex < myDataList.size() - 1) {
            ++currentIndex;
            setImageToView(false);

            // 次の前データをプリフェッチ
            fetchPrevious();
        } else {
            cardListener.onCardShowMessage(instance, "これ以上前のデータはありません");
        }
    }

    protected View.OnClickListener nextButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setDataNext();
        }
    };

    protected void setDataNext()
    {
        // Index 0 or an empty list means there is nothing newer. A start index past a short
        // list steps to its oldest image.
        if (currentIndex <= 0 || myDataList.size() <= 0) {
            // 最新のデータなので、これ以上次のデータはない
            cardListener.onCardShowMessage(instance, "最新のデータです");
        } else {
            // Clamping before the decrement keeps the index valid: index 7 of 30 becomes 6, while
            // index 12 with only 5 frames becomes 4.
            currentIndex = Math.min(currentIndex, myDataList.size()) - 1;
            setImageToView(false);

            // 前の次データをプリフェッチ
            fetchNext();
        }
    }

    protected void setImageToView(boolean withPlaceHolder)
    {
        // Callers must keep currentIndex below myDataList.size(). Both branches report success or
        // failure through loadResult and showLoadResult.
        CardListAdapter.ViewHolderNowcast vhNow = (CardListAdapter.ViewHolderNowcast) viewHolder;
        if (withPlaceHolder) {
            Picasso.with(context)
                    .load(myDataList.get(currentIndex).url)
                    .resize(cardWidth, cardWidth)
                    // 初回ロードの場合は読み込み中画像を表示
                    .placeholder(R.drawable.message_loading_image)
                    .centerInside()
                    .into(vhNow.ivMain, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            loadResult = true;
                            showLoadResult();
                        }

                        @Override
                        public void onError()
                        {
                            loadResult = false;
                            showLoadResult();
                        }
                    });
        } else {
            Picasso.with(context)
                    .load(myDataList.get(currentIndex).url)
                    .resize(cardWidth, cardWidth)
                    // 非初回ロードの場合は読み込み中画像を表示しない
                    // キャッシュされているはずなのでそのまま切り替える
                    // ただしキャッシュ未参照の場合ダウンロードする
                    .noPlaceholder()
                    .centerInside()
                    .into(vhNow.ivMain, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            loadResult = true;
                            showLoadResult();
                        }

                        @Override
                        public void onError()
                        {
                            loadResult = false;
                            showLoadResult();
                        }
                    });
        }
    }

    protected void fetchAll()
    {
        // Requests every frame at the display size, so stepping through frames can use images that
        // are already downloaded.
        for (MyData myData : myDataList)
            myData.fetch(context);
    }

    protected void fetchDefault()
    {
        // Reads index 0 with no size check, so the list must not be empty.
        MyData myDataDefault = myDataList.get(0);
        myDataDefault.fetch(context);
    }

    protected void fetchPrevious()
    {
        // After a Previous step, prefetches the next frame in that direction if there is one.
        if (currentIndex < myDataList.size() - 1)     // 現在データの次も使う可能性あり
            myDataList.get(currentIndex + 1).fetch(context);
    }

    protected void fetchNext()
    {
        // The Next counterpart of fetchPrevious; at index 0 there is nothing further to prefetch.
        if (currentIndex > 0)           // 現在データの前も使う可能性あり
            myDataList.get(currentIndex - 1).fetch(context);
    }

    @Override
    Preference getPreference()
    {
        Preference p = super.getPreference();
        // The same key names that NowcastPreference uses for its intent extras.
        p.intMap.put(ARG_CHART_TYPE, chartType);
        p.intMap.put(ARG_REGION, region);
        return p;
    }

    @Override
    void setPreference(Preference p)
    {
        super.setPreference(p);

        // A missing key leaves the current value, so an empty map keeps rain and region 0.
        if (p.intMap.containsKey(ARG_CHART_TYPE))
            chartType = p.intMap.get(ARG_CHART_TYPE);
        if (p.intMap.containsKey(ARG_REGION))
            region = p.intMap.get(ARG_REGION);
    }
}
