/*
 * Base card for a scrolling weather dashboard: it keeps one card's display state and binds that
 * state to a recycled view holder supplied by CardListAdapter. bindView rebuilds the toolbar menu
 * and applies the minimize state, and menu clicks go back to the owner through CardListener. A
 * card width shared by every card is measured once, either at bind time or later by a
 * global-layout listener, and setData refuses to draw until that width is known. Loading and
 * failure flags drive a spinner and an error message, and Preference round-trips settings through
 * a Bundle.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class Card {

    /**
     * Callbacks from a card to its owner; each one passes the card itself, so the owner can find
     * it in its list.
     */
    interface CardListener {
        void onCardDelete(Card card);
        void onCardPreference(Card card);
        void onCardMinimize(Card card);
        void onCardMoveUp(Card card);
        void onCardMoveDown(Card card);
        void onCardShowMessage(Card card, String message);
        void onCardContentsChanged(Card card);
    }

    /**
     * Settings split into three maps by value type, so they can be copied into and out of an
     * Android Bundle without losing the type.
     */
    static class Preference {
        HashMap<String, Integer> intMap = new HashMap<>();
        HashMap<String, String> stringMap = new HashMap<>();
        HashMap<String, Boolean> booleanMap = new HashMap<>();

        /**
         * Bundle keys share one namespace, so a key present in more than one map keeps the last
         * one written: boolean beats string, and string beats int.
         */
        Bundle getBundle() {
            Bundle bundle = new Bundle();
            for (String key: intMap.keySet()) {
                bundle.putInt(key, intMap.get(key));
            }
            for (String key: stringMap.keySet()) {
                bundle.putString(key, stringMap.get(key));
            }
            for (String key: booleanMap.keySet()) {
                bundle.putBoolean(key, booleanMap.get(key));
            }
            return bundle;
        }

        /**
         * Merges into the existing maps without clearing them, and a null bundle leaves them
         * untouched. Each entry is sorted by its runtime class, and values of any other type, such
         * as Long or arrays, are dropped.
         */
        void setBundle(Bundle bundle) {
            if (bundle == null) return;
            for (String key: bundle.keySet()) {
                if (bundle.get(key).getClass().equals(Integer.class)) {
                    intMap.put(key, (Integer) bundle.get(key));
                }
                else if (bundle.get(key).getClass().equals(Boolean.class)) {
                    booleanMap.put(key, (Boolean) bundle.get(key));
                }
                else if (bundle.get(key).getClass().equals(String.class)) {
                    stringMap.put(key, (String) bundle.get(key));
                }
            }
        }
    }

    /**
     * These values double as RecyclerView view types in CardListAdapter; TYPE_NOT_SET falls to its
     * default holder.
     */
    static final int TYPE_NOT_SET = 0;
    static final int TYPE_AMEDAS = 1;
    static final int TYPE_SENSOR = 2;
    static final int TYPE_TYPHOON = 3;
    static final int TYPE_ONE_WEEK_WEATHER = 4;
    static final int TYPE_ONE_DAY_WEATHER = 5;
    static final int TYPE_TOKYO_AMESH = 6;
    static final int TYPE_NOWCAST = 7;
    static final int TYPE_GAIKYO = 8;


    /**
     * Keys shared by getPreference, setPreference and the Preference bundles.
     */
    static final String ARG_CARD_TYPE = "arg_card_type";
    static final String ARG_MINIMIZE = "arg_minimize";

    /**
     * Index into PREFECTURE_TO_STRING: entry 18 is "東京都".
     */
    static final int PREFECTURE_TOKYO = 18;
    static final String PREFECTURE_TO_STRING[] = {
        "宗谷", "上川・留萌", "網走・北見・紋別", "釧路・根室・十勝",
        "胆振・日高", "石狩・空知・後志", "渡島・檜山", "青森県", "秋田県",
        "岩手県", "山形県", "宮城県", "福島県", "茨城県", "群馬県", "栃木県",
        "埼玉県", "千葉県", "東京都", "神奈川県", "山梨県", "長野県", "新潟県",
        "富山県", "石川県", "福井県", "静岡県", "岐阜県", "愛知県", "三重県",
        "大阪府", "兵庫県", "京都府", "滋賀県", "奈良県", "和歌山県", "島根県",
        "広島県", "鳥取県", "岡山県", "香川県", "愛媛県", "徳島県", "高知県",
        "山口県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
        "鹿児島県", "奄美", "沖縄本島", "大東島", "宮古島", "八重山"
    };

    protected Context context;
    protected int cardType = TYPE_NOT_SET;
    /**
     * Static, so one measurement serves every card; 0 means not yet measured, and setData and
     * resizeImage both treat 0 as "cannot draw or scale yet".
     */
    protected static int cardWidth = 0;
    protected CardListAdapter.ViewHolder viewHolder = null;
    protected CardListener cardListener = null;
    /**
     * Lets the anonymous listeners below pass the card, since inside them "this" is the listener.
     */
    protected Card instance = this;
    /**
     * Starts true, so a bound card shows the spinner until something clears the flag; loadResult
     * stays true until a failure is recorded.
     */
    protected boolean loading = true;
    protected boolean loadResult = true;
    /**
     * Time of the last refresh in Tokyo time; null until refresh first runs.
     */
    protected Calendar calRefresh = null;
    protected int refreshDelayMin = 60;
    protected boolean minimize = false;

    /**
     * Item ids used both when building the menu in bindView and when dispatching clicks.
     */
    static final int MENU_DELETE = 1;
    static final int MENU_PREFERENCE = 2;
    static final int MENU_MINIMIZE = 3;
    static final int MENU_MOVE_UP = 4;
    static final int MENU_MOVE_DOWN = 5;

    /**
     * Every action except minimize is forwarded to the owner. Minimize is toggled here, because it
     * only changes this card's view. Returning true marks every click as handled.
     */
    protected Toolbar.OnMenuItemClickListener toolbarOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case MENU_DELETE:
                    if (cardListener != null) cardListener.onCardDelete(instance);
                    break;
                case MENU_MOVE_UP:
                    if (cardListener != null) cardListener.onCardMoveUp(instance);
                    break;
                case MENU_MOVE_DOWN:
                    if (cardListener != null) cardListener.onCardMoveDown(instance);
                    break;
                case MENU_PREFERENCE:
                    if (cardListener != null) cardListener.onCardPreference(instance);
                    break;
                case MENU_MINIMIZE:
                    // Collapsing hides the contents and shows the "expand more" icon; expanding
                    // restores both.
                    minimize = !minimize;
                    if (minimize) {
                        viewHolder.llContents.setVisibility(View.GONE);
                        viewHolder.tbCard.getMenu().findItem(MENU_MINIMIZE).setIcon(R.drawable.ic_expand_more_white_24dp);
                    }
                    else {
                        viewHolder.llContents.setVisibility(View.VISIBLE);
                        viewHolder.tbCard.getMenu().findItem(MENU_MINIMIZE).setIcon(R.drawable.ic_expand_less_white_24dp);
                    }
                    cardListener.onCardMinimize(instance);
                    break;
            }
            return true;
        }
    };

    Card(Context context, CardListener cardListener) {
        this.context = context;
        this.cardListener = cardListener;
    }

    /**
     * Holders are recycled between cards of the same type, so everything the previous card set is
     * reapplied here: title, click listener, menu and minimize state. If the toolbar has no width
     * yet because layout has not run, measurement is deferred to globaleLayoutListener.
     */
    void bindView(@NonNull CardListAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (cardWidth == 0) {
            if (this.viewHolder.tbCard.getWidth() != 0) {
                cardWidth = this.viewHolder.tbCard.getWidth();
            }
            else {
                this.viewHolder.tbCard.getViewTreeObserver().addOnGlobalLayoutListener(globaleLayoutListener);
            }
        }
        viewHolder.tbCard.setTitle(getTitle());
        viewHolder.tbCard.setTitleTextColor(Color.WHITE);
        viewHolder.tbCard.setOnMenuItemClickListener(toolbarOnMenuItemClickListener);
        Menu menu = viewHolder.tbCard.getMenu();
        // Without the clear, a recycled toolbar would keep the previous card's items and gain a
        // duplicate set on each bind.
        menu.clear();
        MenuItem menuItemMinimize = menu.add(Menu.NONE, MENU_MINIMIZE, Menu.NONE, "最小化");
        MenuItem menuItemOpen = menu.add(Menu.NONE, MENU_PREFERENCE, Menu.NONE, "設定");
        MenuItem menuItemMoveUp = menu.add(Menu.NONE, MENU_MOVE_UP, Menu.NONE, "上へ移動");
        MenuItem menuItemMoveDown = menu.add(Menu.NONE, MENU_MOVE_DOWN, Menu.NONE, "下へ移動");
        MenuItem menuItemDelete = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "削除");
        // Only minimize may appear as an icon on the toolbar; the other items stay in the overflow
        // menu.
        menuItemMinimize.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (minimize) {
            viewHolder.llContents.setVisibility(View.GONE);
            menuItemMinimize.setIcon(R.drawable.ic_expand_more_white_24dp);
        }
        else {
            viewHolder.llContents.setVisibility(View.VISIBLE);
            menuItemMinimize.setIcon(R.drawable.ic_expand_less_white_24dp);
        }
    }

    /**
     * Drops the view, owner and context, so a removed card holds no views. Later view updates then
     * stop at the null check in showLoadResult.
     */
    void dispose() {
        viewHolder = null;
        cardListener = null;
        context = null;
    }

    int getType() {
        return cardType;
    }

    String getTitle() {
        return "Plane Card";
    }

    /**
     * Records the current time only; the delay check in refreshTimely is measured from this
     * timestamp.
     */
    void refresh() {
        calRefresh = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    /**
     * Refreshes when more than refreshDelayMin whole minutes have passed. Minutes are truncated,
     * so with the default of 60, an age of 60 min 59 s gives 60 and no refresh, while 61 min
     * refreshes. When calRefresh is null, the first refresh sets it, the age comes out as 0, and
     * no second refresh runs.
     */
    void refreshTimely() {
        if (calRefresh == null) refresh();
        Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        long timeMin = (calNow.getTimeInMillis() - calRefresh.getTimeInMillis()) / 1000 / 60;
        if (timeMin > refreshDelayMin) refresh();
    }

    /**
     * The checks run in order: width known, contents visible (not minimized), loading finished,
     * last load successful. True means the caller may fill in the content. Because the minimize
     * check comes first, a minimized card never touches the spinner or the message.
     */
    protected boolean setData() {
        if (cardWidth == 0) return false;
        if (viewHolder.llContents.getVisibility() != View.VISIBLE) return false;
        if (showLoading()) return false;
        if (!showLoadResult()) return false;
        return true;
    }

    /**
     * Returns true while loading, after showing the spinner and hiding any old message; otherwise
     * it hides the spinner.
     */
    protected boolean showLoading() {
        if (loading) {
            viewHolder.llLoading.setVisibility(View.VISIBLE);
            viewHolder.tvMessage.setText("");
            viewHolder.tvMessage.setVisibility(View.GONE);
            return true;
        }
        else {
            viewHolder.llLoading.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * The null check covers callbacks that arrive after dispose. On failure it shows the fixed
     * error text; on success it clears and hides the message. It returns loadResult.
     */
    protected boolean showLoadResult() {
        if ( viewHolder == null){
            return false;
        }
        if (!loadResult) {
            viewHolder.tvMessage.setText("読み込みに失敗しました。インターネットに接続されているか確認してください。時間をおいて再度実行してください。");
            viewHolder.tvMessage.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.tvMessage.setText("");
            viewHolder.tvMessage.setVisibility(View.GONE);
        }
        return loadResult;
    }

    /**
     * Only the card type and the minimize flag are saved here.
     */
    Preference getPreference() {
        Preference preference = new Preference();
        preference.intMap.put(ARG_CARD_TYPE, cardType);
        preference.booleanMap.put(ARG_MINIMIZE, minimize);
        return preference;
    }

    /**
     * Only the minimize flag is read back; the card type in the preference is not applied here.
     */
    void setPreference(@NonNull Preference preference) {
        if (preference.booleanMap.containsKey(ARG_MINIMIZE)) {
            minimize = preference.booleanMap.get(ARG_MINIMIZE);
        }
    }

    /**
     * Scales the bitmap to the shared card width and keeps its aspect ratio. Example: with
     * cardWidth 1080, a 540×400 source becomes 1080×800, because 1080*400/540 = 800. If the width
     * is unmeasured, the source is returned as is.
     */
    protected Bitmap resizeImage(Bitmap srcBitmap) {
        // On out-of-memory the source bitmap is returned unchanged
        Bitmap resizedBitmap = srcBitmap;
        try {
            if (cardWidth == 0) return srcBitmap;
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();
            int resizedHeight = cardWidth * srcHeight / srcWidth;
            resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, cardWidth, resizedHeight, true);
        }
        catch (OutOfMemoryError e) {
        }
        return resizedBitmap;
    }

    /**
     * An image load failure is recorded and shown at once through showLoadResult; success needs no
     * action here.
     */
    protected Callback picassoCallback = new Callback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
            loadResult = false;
            showLoadResult();
        }
    };

    /**
     * Runs on each layout pass until the toolbar has a nonzero width. It then stores the shared
     * width, unregisters itself, and tells the owner that the card can now be drawn.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener globaleLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (viewHolder.tbCard == null) return;
            if (viewHolder.tbCard.getWidth() != 0) {
                cardWidth = viewHolder.tbCard.getWidth();
                // Before Jelly Bean, the removal method has the older name,
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    viewHolder.tbCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    viewHolder.tbCard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                if (cardListener != null) cardListener.onCardContentsChanged(instance);
            }
        }
    };

    /**
     * Blocking HTTP GET that returns the whole response body as a string, or null on any
     * IOException, which includes HTTP error statuses raised by getInputStream. On Android it must
     * run off the main thread.
     */
    protected static String httpGetString(String urlString) {
        String string = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream is = connection.getInputStream();
            // No charset is given, so the platform default charset decodes the body.
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] bufChars = new char[64 * 1024];
            int len;
            // read returns -1 at end of stream; each pass appends at most 64K chars.
            while ((len = isr.read(bufChars)) >= 0) {
                sb.append(bufChars, 0, len);
            }
            string = sb.toString();
        }
        catch (IOException e) {
        }
        finally {
            // Releases the connection and its stream, read to the end or not.
            if (connection != null) connection.disconnect();
        }
        return string;
    }

}
