/*
 * Runs the main screen of a weather dashboard: an ordered list of tabs, each a page of weather
 * cards, shown in a ViewPager with a TabLayout and saved as JSON in shared preferences. onCreate
 * loads the list through readPref; when nothing is stored, it opens the first-time setup screen,
 * and onActivityResult then creates three default tabs. Menu actions rename, insert, delete or
 * reset tabs by editing tabList, saving it with writePref, and then refreshing the adapter and the
 * tab strip in a fixed order. Each tab's cards belong to a CardListFragment whose key is the tab's
 * prefId. The screen also counts launches for a rating prompt, schedules a daily alarm through the
 * application object and shows a banner ad.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements CardListFragment.Listener {

    /**
     * Name of the preference file used for every key in this class: the tab list, the per-tab card
     * lists, the prefecture setting and the review counters.
     */
    static final String PREFNAME = "preference";
    /**
     * Holds the Gson JSON of tabList; the key is absent when there are no tabs, which readPref
     * treats as a first launch.
     */
    static final String PREFKEY_TAB_LIST = "pref_key_tab_list";

    /**
     * Request code for the FirstTimePreference screen; onActivityResult builds the default tabs
     * only for this code.
     */
    static final int INTENT_RQ_FIRST_TIME = 1;

    /**
     * Menu item ids matched in onOptionsItemSelected; onCreateOptionsMenu adds every one except
     * MENU_DEBUG and MENU_FULLSCREEN.
     */
    static final int MENU_DEBUG                 = 100;
    static final int MENU_ADD_CARD              = 1;
    static final int MENU_REFRESH               = 2;
    static final int MENU_CHANGE_TAB_NAME       = 3;
    static final int MENU_DELETE_TAB            = 4;
    static final int MENU_INSERT_TAB_LEFT       = 5;
    static final int MENU_INSERT_TAB_RIGHT      = 6;
    static final int MENU_FULLSCREEN            = 7;
    static final int MENU_CLEAR_ALL             = 8;
    static final int MENU_NOTIFICATION          = 9;


    /**
     * Launch counter for the rating prompt; review resets it to 0 whenever the prompt is shown.
     */
    private static final String PREFKEY_REVIEW_COUNT = "prefkey_review_count";
    /**
     * Set to true once the user either rates or declines; after that the counter stops rising.
     */
    private static final String PREFKEY_REVIEW_DONE = "prefkey_review_done";

    /**
     * Number of counted launches that triggers the rating prompt.
     */
    private static final int REVIEW_COUNT_CRITERIA = 30;


    /**
     * One tab of the pager; Gson writes its three fields to PREFKEY_TAB_LIST and reads them back
     * in readPref.
     */
    static class Tab {
        int pagerId = 0; // PagerAdapterに渡すユニークID
        int prefId = 0; // SharedPreferenceにユニークIDでカード一覧を書き出すためのID
        String title = "";

        Tab(int pagerId, int prefId, String title) {
            this.pagerId = pagerId;
            this.prefId = prefId;
            this.title = title;
        }
    }

    /**
     * Page order of the pager; the adapter reads this field directly, so every change must be
     * followed by notifyDataSetChanged, and then writePref so the change persists.
     */
    private ArrayList<Tab> tabList = new ArrayList<>();

    private TabFragmentPagerAdapter mTabFragmentPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout tabLayout;

    private CoordinatorLayout coordinatorLayout;


    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the application object so onCreate can schedule the daily alarm at the end.
        app = (App) getApplication();

        // ツールバー
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("天気ダッシュボード");


        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Resets the static width so the cards compute it again for the current screen.
        Card.cardWidth = 0; // 画面幅で変化するカードの幅を初期化

        mTabFragmentPagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mTabFragmentPagerAdapter);

        tabLayout = findViewById(R.id.tabLayout);
        llAd = findViewById(R.id.linearLayout_Ad);
        createBanner();

        // Loads tabList before the adapter is told of its contents; on a first launch the list
        // stays empty until the setup screen returns.
        readPref();

        mTabFragmentPagerAdapter.notifyDataSetChanged(); // ここで追加しとく
        // Builds the tab strip from the adapter's page titles, so it has to come after the list is
        // loaded.
        tabLayout.setupWithViewPager(mViewPager);

        // Counts this launch toward the rating prompt and may show it.
        review();

        app.setDailyAlarm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids here must match the cases in onOptionsItemSelected.
        menu.add(0, MENU_ADD_CARD, 0, "カード追加");
        MenuItem menuItem = menu.add(0, MENU_REFRESH, 0, "更新");
        menu.add(0, MENU_CHANGE_TAB_NAME, 0, "タブの名前を変更");
        menu.add(0, MENU_INSERT_TAB_LEFT, 0, "左にタブを追加");
        menu.add(0, MENU_INSERT_TAB_RIGHT, 0, "右にタブを追加");
        menu.add(0, MENU_DELETE_TAB, 0, "タブを削除");
        menu.add(0, MENU_CLEAR_ALL, 0, "設定を初期化");
        menu.add(0, MENU_NOTIFICATION, 0, "雨の通知");

        menuItem.setIcon(R.drawable.ic_refresh_white_24dp);
        // Only the refresh item is promoted to an icon in the toolbar; the rest go into the
        // overflow menu.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); // アイコンをタイトル横に表示

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_DEBUG:
            {
                showTabListToast();
                break;
            }
            case MENU_ADD_CARD: {
                ((CardListFragment) mTabFragmentPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).addCardDialog();
                break;
            }
            case MENU_REFRESH: {
                refresh();
                break;
            }
            case MENU_CHANGE_TAB_NAME: {
                changeTabNameDialog();
                break;
            }
            case MENU_DELETE_TAB: {
                deleteTabDialog();
                break;
            }
            case MENU_INSERT_TAB_LEFT: {
                // Inserting at the current index puts the new tab to the left and shifts the
                // current tab right.
                insertTabDialog(mViewPager.getCurrentItem());
                break;
            }
            case MENU_INSERT_TAB_RIGHT: {
                // One past the current index; if the current tab is the last one, this equals
                // tabList.size(), and insertTab appends.
                insertTabDialog(mViewPager.getCurrentItem() + 1);
                break;
            }
            case MENU_CLEAR_ALL: {
                clearAllDialog();
                break;
            }
            case MENU_NOTIFICATION: {
                Intent intent = new Intent(this, NotificationPreference.class);
                startActivity(intent);
                break;
            }
            case MENU_FULLSCREEN: {
                toggleFullScreen();
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is created in onCreate; this guard skips the ad lifecycle calls if it is
        // absent.
        if (avBanner != null) {
            avBanner.resume();
        }
    }

    @Override
    public void onPause() {
        if (avBanner != null) {
            avBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (avBanner != null) {
            avBanner.destroy();
        }
        super.onDestroy();
    }

    // FirstTimePreferenceのActivityが終了したときに呼ばれる
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Default tabs are created whenever the request code matches, whatever the result code.
        // Tab 0, "天気", uses prefId 0, tab 1, "雨と雷", uses prefId 1, and tab 2, "その他", uses prefId
        // 2. Each new tab takes the smallest free pagerId, so an empty list gives 0, 1 and 2.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_RQ_FIRST_TIME) {
            tabList.add(new Tab(getUniquePagerId(), 0, "天気"));
            tabList.add(new Tab(getUniquePagerId(), 1, "雨と雷"));
            tabList.add(new Tab(getUniquePagerId(), 2, "その他"));
            // Saves the defaults at once, so a later readPref finds a tab list and does not open
            // the setup screen again.
            writePref();

            mTabFragmentPagerAdapter.notifyDataSetChanged(); // ここでも追加しとく
            tabLayout.setupWithViewPager(mViewPager);
            mViewPager.setCurrentItem(0);
            // The new tabs can take the same pagerIds as fragments the fragment manager still
            // holds from before a reset. FragmentPagerAdapter finds fragments by item id, so
            // instantiateItem would hand back those old fragments; the loop after this line
            // rebuilds them.
            mTabFragmentPagerAdapter.notifyDataSetChanged();

            // 開いたままのタブの中身を手動で作り直す
            for (int i = 0; i < tabList.size(); i++) {
                ((CardListFragment) mTabFragmentPagerAdapter.instantiateItem(mViewPager, i)).rebuild();
            }
        }
    }

    /**
     * Callback from CardListFragment; the action button has an empty listener because tapping a
     * Snackbar action already dismisses the bar.
     */
    @Override
    public void onShowMessage(String message) {
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT)
                .setAction("閉じる", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();
    }

    private void writePref() {
        SharedPreferences sp = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Gson gson;

        gson = new Gson();
        // An empty list removes the key instead of storing "[]", so the next readPref treats the
        // app as unset and launches the setup screen.
        if (tabList.size() > 0) {
            String json = gson.toJson(tabList);
            editor.putString(PREFKEY_TAB_LIST, json);
        } else {
            editor.remove(PREFKEY_TAB_LIST);
        }
        // commit writes synchronously, so the saved list is on disk before the method returns.
        editor.commit();
    }

    private void readPref() {
        // Clears first, so that without a saved list tabList stays empty until onActivityResult
        // fills it.
        tabList.clear();
        SharedPreferences sp = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        String json = sp.getString(PREFKEY_TAB_LIST, "");
        if (!json.equals("")) { // SharedPreferenceの中にタブ一覧が保存されているなら
            Gson gson = new Gson();
            // Replaces the list object rather than filling it; the adapter reads the field itself
            // each time, so it sees the new list.
            tabList = gson.fromJson(json, new TypeToken<ArrayList<Tab>>() {}.getType());

            // アップデートお知らせ 通知機能
            if (sp.getInt("pref_key_prefecture", 99) == 99) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(false);
                dialog.setTitle("雨の日通知機能");
                dialog.setMessage("新しく追加された雨の日通知機能がご利用できます。使ってみますか？");
                dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplication(), NotificationPreference.class);
                        startActivity(intent);
                    }
                });
                dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sp = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Storing a prefecture on "いいえ" makes the stored value differ from 99, so
                        // the prompt does not appear on later launches.
                        editor.putInt("pref_key_prefecture", Card.PREFECTURE_TOKYO);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }

        } else { // SharedPrefernceに何も保存されていないなら
            Intent intent = new Intent(this, FirstTimePreference.class);
            startActivityForResult(intent, INTENT_RQ_FIRST_TIME);
        }
    }

    /**
     * Reads the decor view's current system UI visibility flags and writes them back.
     */
    private void toggleFullScreen() {
        int decor = getWindow().getDecorView().getSystemUiVisibility();
        int flags = decor | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(decor);
    }

    // ページャーのアダプター
    public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        public TabFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Runs only when the fragment manager has no fragment stored under this page's item
            // id; the prefId argument tells the fragment which card list it shows.
            Fragment fragment = new CardListFragment();
            Bundle args = new Bundle();
            args.putInt("arg_pref_id", tabList.get(position).prefId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabList.get(position).title;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter builds each fragment's tag from this id, so a tab keeps its
            // fragment while its position changes through inserts and deletes.
            return tabList.get(position).pagerId;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes each notifyDataSetChanged re-check all
            // pages, which lets reordered or removed tabs show the right fragment.
            return POSITION_NONE;
        }
    }

    private void changeTabNameDialog() {
        final EditText etTabName = new EditText(this);
        // Fills the editor with the current tab's title so the user edits it rather than retyping
        // it.
        etTabName.setText(tabList.get(mViewPager.getCurrentItem()).title);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("タブの名前");
        dialog.setView(etTabName);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reads the index again when OK is pressed, so the rename applies to the page
                // shown at that moment.
                int i = mViewPager.getCurrentItem();

                tabList.get(i).title = etTabName.getText().toString();
                mTabFragmentPagerAdapter.notifyDataSetChanged();
                // setupWithViewPager rebuilds the tab strip from getPageTitle, which makes the new
                // title appear; it also resets the selection, so setCurrentItem restores the page
                // afterward.
                tabLayout.setupWithViewPager(mViewPager);
                mViewPager.setCurrentItem(i);
                mTabFragmentPagerAdapter.notifyDataSetChanged();

                dialog.dismiss();
                // Saved after the in-memory change so the new title survives a restart.
                writePref();
            }
        });
        dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void deleteTabDialog() {

        // Keeps at least one tab; with a single tab the dialog only explains that it cannot be
        // deleted.
        if (tabList.size() == 1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setTitle("お知らせ");
            dialog.setMessage("タブが1つしかないため、これ以上削除できません");
            dialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setTitle("タブの削除");
            dialog.setMessage("現在のタブを削除してよろしいですか？");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteTab(mViewPager.getCurrentItem());
                    dialog.dismiss();
                    writePref();
                }
            });
            dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }
    }

    private void deleteTab(int position) {

        showTabList();
        int destination;

        // 最後のタブを開いていた場合は消去後に1つ減らす
        if (tabList.size() - 1 == position) {
            destination = position - 1;
        } else {
            destination = position;
        }

        SharedPreferences sp = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Deletes the card list stored under this tab's prefId, so a prefId reused later starts
        // empty.
        editor.remove("pref_key_card_list" + tabList.get(position).prefId); // カード一覧をSharedPreferenceから削除
        editor.commit();

        // The pager only detaches a page's fragment, so the deleted tab's fragment is removed too;
        // a tab inserted later with the same pagerId then gets a fragment of its own.
        Fragment deleted = (Fragment) mTabFragmentPagerAdapter.instantiateItem(mViewPager, position);
        // The fragment has to be fetched before this removal, while the position still maps to the
        // deleted tab.
        tabList.remove(position);

        mTabFragmentPagerAdapter.notifyDataSetChanged();
        // commitNow removes the fragment synchronously, before the tab strip is rebuilt and the
        // pager moves to the new page.
        getSupportFragmentManager().beginTransaction().remove(deleted).commitNow();
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(destination);
        mTabFragmentPagerAdapter.notifyDataSetChanged();

        // Logs the list before and after deletion so the tab fields can be compared with each
        // fragment's prefId argument.
        showTabList();
    }

    private void insertTabDialog(int position) {

        final EditText etTabName = new EditText(this);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("追加するタブの名前");
        dialog.setView(etTabName);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position captured when the menu item was chosen; it is not re-read from the
                // pager.
                insertTab(position, etTabName.getText().toString());
                dialog.dismiss();
                writePref();
            }
        });
        dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void insertTab(int position, String title) {
        // When position equals the list size the tab is appended; otherwise it is inserted,
        // shifting later tabs right.
        if (position == tabList.size()) { // 一番後ろの右の位置なら順番は気にせず追加する
            // The new tab takes the smallest pagerId and the smallest prefId not in use, so ids
            // freed by deletions are reused.
            tabList.add(new Tab(getUniquePagerId(), getUniquePrefId(), title));
        } else {
            tabList.add(position, new Tab(getUniquePagerId(), getUniquePrefId(), title));
        }

        mTabFragmentPagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(mViewPager);
        // Selects the new tab, which sits at the requested position after the insert.
        mViewPager.setCurrentItem(position);
        mTabFragmentPagerAdapter.notifyDataSetChanged();
    }

    private void clearAllDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("設定の初期化");
        dialog.setMessage("全ての設定を消去して都道府県設定をやりなおしますか？");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // タブ一覧と既存のタブのカード一覧をSharedPreferenceから消す
                SharedPreferences sp = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Removes the tab list first; the card-list keys below still need the prefIds, so
                // tabList is cleared only after the loop.
                editor.remove("pref_key_tab_list");
                editor.commit();

                for (int i = 0; i < tabList.size(); i++) {
                    editor.remove("pref_key_card_list" + tabList.get(i).prefId);
                    editor.commit();
                }


                // The empty list gives the pager no pages while the setup screen is open;
                // onActivityResult then recreates the default tabs.
                tabList.clear();
                mTabFragmentPagerAdapter.notifyDataSetChanged();
                dialog.dismiss();

                // FirstTimePreferenceへ
                Intent intent = new Intent(MainActivity.this, FirstTimePreference.class);
                startActivityForResult(intent, INTENT_RQ_FIRST_TIME);
            }
        });
        dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void showTabList() {
        Log.v("tenkidbd", "tabList i, pagerid, title, prefid");
        for (int i = 0; i < tabList.size(); i++) {
            // instantiateItem creates any fragment not yet made, so logging also builds every
            // tab's fragment.
            int cfPrefId = ((CardListFragment) mTabFragmentPagerAdapter.instantiateItem(mViewPager, i)).getArguments().getInt("arg_pref_id");
            Log.v("tenkidb", "" + i + ", " + tabList.get(i).pagerId + ", " + tabList.get(i).title + ", " + cfPrefId);
        }
    }

    /**
     * Shows the current tab's fields next to the prefId its fragment actually received, to check
     * that they match.
     */
    private void showTabListToast() {

        int position = mViewPager.getCurrentItem();
        MainActivity.Tab tab = tabList.get(position);
        int cfPrefId = ((CardListFragment) mTabFragmentPagerAdapter.instantiateItem(mViewPager, position)).getArguments().getInt("arg_pref_id");

        Toast.makeText(this, "position:" + position + "\npagerId:" + tab.pagerId + "\nprefId:" + tab.prefId + "\ntitle:" + tab.title + "\ncfPrefId:" + cfPrefId,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the smallest value from 0 to 65535 that no tab uses as pagerId. A candidate is
     * accepted only when the inner loop reaches the last tab without a match. Example: with ids
     * [0, 1], 0 and 1 are skipped and 2 is returned. An empty list returns 0, and if every value
     * were taken the result would also be 0.
     */
    private int getUniquePagerId() {

        int value_i=0;

        outside_loop:
        for (int i = 0; i < 65536; i++) {
            for (int j = 0; j < tabList.size(); j++) {
                if (i == tabList.get(j).pagerId) {
                    continue outside_loop;
                }
                if (j == tabList.size() - 1) {
                    value_i = i;
                    break outside_loop;
                }
            }
        }
        return value_i;
    }

    /**
     * Same search as getUniquePagerId but over prefId: the smallest value from 0 to 65535 not in
     * use, and 0 for an empty list.
     */
    private int getUniquePrefId() {

        int value_i=0;

        outside_loop:
        for (int i = 0; i < 65536; i++) {
            for (int j = 0; j < tabList.size(); j++) {
                if (i == tabList.get(j).prefId) {
                    continue outside_loop;
                }
                if (j == tabList.size() - 1) {
                    value_i = i;
                    break outside_loop;
                }
            }
        }
        return value_i;
    }

    // 開いてないタブ（Fragment）は更新処理をかけないようにしたほうがよさそう
    private void refresh() {
        // instantiateItem fetches or creates the fragment for each tab, so every tab is refreshed,
        // including tabs never opened.
        for (int i = 0; i < mTabFragmentPagerAdapter.getCount(); i++) {
            ((CardListFragment) mTabFragmentPagerAdapter.instantiateItem(mViewPager, i)).refresh();
        }
    }


    private void review() {
        final SharedPreferences sp = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        // The launch counter rises only until the user has rated or declined, and stops at
        // REVIEW_COUNT_CRITERIA.
        if (!sp.getBoolean(PREFKEY_REVIEW_DONE, false)) {
            int reviewCount = sp.getInt(PREFKEY_REVIEW_COUNT, 0);

            if (reviewCount < REVIEW_COUNT_CRITERIA) {
                reviewCount += 1;
                sp.edit().putInt(PREFKEY_REVIEW_COUNT, reviewCount).commit();
            }
        }

        // Example: a stored count of 29 becomes 30 on this launch, the prompt shows and the count
        // returns to 0. "あとで" leaves the done flag unset, so the prompt comes back after 30 more
        // launches.
        if (sp.getInt(PREFKEY_REVIEW_COUNT, 0) >= REVIEW_COUNT_CRITERIA) {

            // The count resets before the dialog shows, so a rating or refusal leaves it at 0 with
            // counting stopped, and the prompt does not appear again.
            sp.edit().putInt(PREFKEY_REVIEW_COUNT, 0).commit();

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setTitle("評価しませんか？");
            dialog.setMessage("天気ダッシュボードをお使い頂き、ありがとうございます。もし気に入っていただけたらGooglePlayでアプリの評価していただけると開発の励みになります。星5点満点での評価のほか、コメントも可能です。");
            dialog.setNeutralButton("あとで", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("評価しない", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean(PREFKEY_REVIEW_DONE, true).commit();
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("評価する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean(PREFKEY_REVIEW_DONE, true).commit();
                    // The market URI opens this app's store page in an installed store app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.gr.java_conf.indoorcorgi.tenkidb"));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }
    }




    /**
     * Container in the layout into which createBanner adds the ad view.
     */
    private LinearLayout llAd;
    /**
     * Created in onCreate and forwarded resume, pause and destroy from the matching lifecycle
     * methods.
     */
    private AdView avBanner;

    private void createBanner() {

        avBanner = new AdView(this);
        avBanner.setBackgroundColor(Color.BLACK);
        avBanner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        int screenLayout = getResources().getConfiguration().screenLayout; //画面サイズ
        // Screens smaller than the large size class get the standard banner; large and bigger
        // screens get the full-size banner.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) { //小さい画面
            avBanner.setAdSize(AdSize.BANNER);
        } else { //大きい画面
            avBanner.setAdSize(AdSize.FULL_BANNER);
        }

        llAd.addView(avBanner);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Loading starts only after the view is attached to the container.
        avBanner.loadAd(adRequest);

    }

    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to density-independent pixels; for example 1080 px
        // at density 2.75 gives 392 dp, the width passed to the adaptive banner size.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }




}
