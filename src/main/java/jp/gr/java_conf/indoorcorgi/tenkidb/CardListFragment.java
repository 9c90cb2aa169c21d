/*
 * Shows a scrollable list of weather cards and keeps that list in the app's shared preferences as
 * JSON, one saved list per fragment argument id. onCreate rebuilds the cards from storage through
 * readPref and addCard, and onCreateView hands the same cardList instance to a CardListAdapter.
 * Each card reports user actions through cardListener: delete, reorder, minimize, open settings,
 * or show a message. Each handler changes cardList, tells the adapter which rows moved, and calls
 * writePref. Settings and new cards come back from preference activities through onActivityResult,
 * told apart by request code.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CardListFragment extends Fragment {
    static final String PREFNAME = "preference";
    static final String PREFKEY_CARD_LIST = "pref_key_card_list";
    /**
     * Argument whose int value is appended to PREFKEY_CARD_LIST, so fragments with different ids
     * keep separate lists; an id of 3 gives the key "pref_key_card_list3".
     */
    static final String ARG_PREF_ID = "arg_pref_id";
    /**
     * Request codes that onActivityResult uses to tell an edited card apart from a new card.
     */
    static final int INTENT_RQ_PREFERENCE = 1;
    static final int INTENT_RQ_ADD_CARD = 2;

    private RecyclerView rv;
    /**
     * Stays null until onCreateView runs, which is why onCardContentsChanged checks it.
     */
    private CardListAdapter adapter = null;
    private LayoutInflater li;
    /**
     * The adapter holds this same list object, so readPref and clear change it in place and never
     * assign a new list.
     */
    private ArrayList<Card> cardList = new ArrayList<Card>();
    /**
     * Stays null when the host activity does not implement Listener, because the failed cast in
     * onAttach is caught and ignored.
     */
    private Listener listener = null;
    /**
     * Index of the card whose settings screen was last opened; onActivityResult writes the
     * returned settings back to this index.
     */
    private int preference_position = 0;

    public interface Listener {

        void onShowMessage(String message);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A settings screen may still be open for the card at this position.
        if (savedInstanceState != null) preference_position = savedInstanceState.getInt("preference_position");
        // Runs in onCreate, where getActivity and getArguments are both available, so the cards
        // exist before the view and adapter are built.
        readPref();
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        this.li = li;
        View rootView = li.inflate(R.layout.fragment_card, container, false);

        // Lookup the recyclerview in the fragment layout
        rv = rootView.findViewById(R.id.recyclerView);

        // Attach the layout manager to the recycler view
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Two vertical columns in landscape; in portrait, a single-column list.
            final StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            rv.setLayoutManager(sglm);
        } else {
            final LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
            rv.setLayoutManager(llm);
        }

        // Create adapter passing in the card list
        adapter = new CardListAdapter(getActivity(), cardList);
        rv.setAdapter(adapter);

        // Lets each card refresh through refreshTimely before the whole list is redrawn once.
        refreshTimely();
        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the same per-card refreshTimely each time the fragment becomes visible again.
        refreshTimely();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        // Releases each card's resources on detach; the list itself is kept.
        for (int i = 0; i < cardList.size(); i++) {
            cardList.get(i).dispose();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads, so a result that arrives after the
        // activity is recreated still reaches the right card.
        outState.putInt("preference_position", preference_position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case INTENT_RQ_PREFERENCE:
                // the preference activities report success with RESULT_FIRST_USER
                if (resultCode != Activity.RESULT_FIRST_USER) return;

                // Rebuilds the card settings from the result extras; with RESULT_FIRST_USER the
                // result Intent is expected to carry them.
                Card.Preference pref = new Card.Preference();
                pref.setBundle(data.getExtras());

                // Replaces the settings of the remembered card, reloads it with refresh, then
                // saves the whole list.
                cardList.get(preference_position).setPreference(pref);
                cardList.get(preference_position).refresh();

                writePref();
                break;

            case INTENT_RQ_ADD_CARD:
                if (resultCode != Activity.RESULT_FIRST_USER) return;
                Card.Preference pref2 = new Card.Preference();
                pref2.setBundle(data.getExtras());

                // addCard appends at the end, so the new card sits at index size minus 1; it is
                // refreshed and that row is inserted. With 4 cards, the new one is at index 4.
                addCard(pref2);
                cardList.get(cardList.size() - 1).refresh();

                adapter.notifyItemInserted(cardList.size() - 1);

                writePref();
                break;
        }
    }

    private Card.CardListener cardListener = new Card.CardListener() {
        @Override
        public void onCardDelete(Card card) {
            // The index is taken when the dialog opens; the OK handler uses this stored index
            // rather than looking the card up again.
            final int position = cardList.indexOf(card);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle("カードの削除");
            builder.setMessage("指定したカードを削除しますか？");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disposes the card before removing it, as onDetach does for every card, then
                    // removes the row and saves.
                    cardList.get(position).dispose();
                    cardList.remove(position);
                    adapter.notifyItemRemoved(position);
                    dialog.dismiss();

                    writePref();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onCardPreference(Card card) {
            Intent intent = null;
            // Records the card's index before its settings screen starts, because onActivityResult
            // only gets a request code back.
            preference_position = cardList.indexOf(card);
            switch (card.cardType) {
                case Card.TYPE_AMEDAS:
                    intent = new Intent(getActivity(), AmedasPreference.class);
                    break;
                case Card.TYPE_GAIKYO:
                    intent = new Intent(getActivity(), GaikyoPreference.class);
                    break;
                case Card.TYPE_ONE_DAY_WEATHER:
                    intent = new Intent(getActivity(), OneDayWeatherPreference.class);
                    break;
                case Card.TYPE_ONE_WEEK_WEATHER:
                    intent = new Intent(getActivity(), OneWeekWeatherPreference.class);
                    break;
                case Card.TYPE_NOWCAST:
                    intent = new Intent(getActivity(), NowcastPreference.class);
                    break;
                // Typhoon and Tokyo Amesh cards have no preference screen, so only a message is shown
                // and no activity is started.
                case Card.TYPE_TYPHOON:
                    // typhoon card
                    listener.onShowMessage("このカードは設定項目がありません");
                    return;
                case Card.TYPE_TOKYO_AMESH:
                    // Tokyo Amesh card
                    listener.onShowMessage("このカードは設定項目がありません");
                    return;
                case Card.TYPE_SENSOR:
                    intent = new Intent(getActivity(), SensorPreference.class);
                    break;
                default:
                    return;
            }
            // Passes a copy of the card's current settings, so the settings screen opens with the
            // existing values.
            intent.putExtras(new Bundle(card.getPreference().getBundle()));
            startActivityForResult(intent, INTENT_RQ_PREFERENCE);
        }

        @Override
        public void onCardMinimize(Card card) {
            // Redraws the card's row, then saves, since writePref stores each card's current
            // preference.
            int position = cardList.indexOf(card);
            adapter.notifyItemChanged(position);

            writePref();
        }

        @Override
        public void onCardMoveUp(Card card) {
            int position = cardList.indexOf(card);
            // The first card cannot move up. From index 2 the card is removed, inserted at 1, and
            // the adapter is told the row moved from 2 to 1.
            if (position == 0) return;

            cardList.remove(position);
            cardList.add(position - 1, card);
            adapter.notifyItemMoved(position, position - 1);

            writePref();
        }

        @Override
        public void onCardMoveDown(Card card) {
            int position = cardList.indexOf(card);

            // The last card cannot move down. With 5 cards, index 4 returns here; index 1 moves to
            // 2.
            if (cardList.size() - 1 == position) return;

            cardList.remove(position);
            cardList.add(position + 1, card);
            adapter.notifyItemMoved(position, position + 1);

            writePref();
        }

        @Override
        public void onCardContentsChanged(Card card) {
            int pos = cardList.indexOf(card);
            // Cards can exist before the view is built, because readPref runs in onCreate, so the
            // adapter may still be null.
            if (adapter != null) {
                adapter.notifyItemChanged(pos);
            }
        }

        @Override
        public void onCardShowMessage(Card card, String message) {
            listener.onShowMessage(message);
        }
    };

    private void addCard(Card.Preference pref) {
        // The card type is read from intMap under "arg_card_type". A type that matches no case
        // adds no card.
        int cardType = pref.intMap.get("arg_card_type");
        switch (cardType) {
            case Card.TYPE_AMEDAS: {
                AmedasCard card = new AmedasCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_GAIKYO: {
                GaikyoCard card = new GaikyoCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_ONE_DAY_WEATHER: {
                OneDayWeatherCard card = new OneDayWeatherCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_ONE_WEEK_WEATHER: {
                OneWeekWeatherCard card = new OneWeekWeatherCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_NOWCAST: {
                NowcastCard card = new NowcastCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_TYPHOON: {
                TyphoonCard card = new TyphoonCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_SENSOR: {
                SensorCard card = new SensorCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
            case Card.TYPE_TOKYO_AMESH: {
                TokyoAmeshCard card = new TokyoAmeshCard(getActivity(), cardListener);
                card.setPreference(pref);
                cardList.add(card);
                break;
            }
        }
    }

    /**
     * Builds a help list of card types and opens the matching settings screen with
     * INTENT_RQ_ADD_CARD, or adds the card directly when it has no settings.
     */
    void addCardDialog() {

        final ArrayList<HelpListDialog.Item> itemList = new ArrayList<HelpListDialog.Item>();
        itemList.add(new HelpListDialog.Item("1日の天気", "気象庁発表の3時間ごとの天気、降水量、気温、風向きなどを表示するカードです。24時間先まで表示され、その日の天気の移り変わりを把握できます。"));
        itemList.add(new HelpListDialog.Item("週間天気", "気象庁発表の1日ごとの天気、降水量、気温、風向きなどを1週間分表示するカードです。その週の天気を把握できます。"));
        itemList.add(new HelpListDialog.Item("天気概況", "気象庁発表の当日と翌日の天気概況です。文章で確認したいときにご利用ください。"));
        itemList.add(new HelpListDialog.Item("アメダス", "国内に1300箇所以上ある気象庁の地上観測設備、アメダスの情報を表示するカードです。気温、降水量、風、積雪のデータを地図形式で表示します。今現在どこで雨が降っているか、といったリアルタイムな情報が分かります。全国のほか、地方別に拡大してみることができます。"));
        itemList.add(new HelpListDialog.Item("ナウキャスト", "気象庁のナウキャストを表示するカードです。様々なデータから短時間の降水、雷情報を地図形式で表示します。５〜１０分間隔のデータを表示できるので、より局地的な情報が分かります。突発的な雨の予想にも便利です。"));
        itemList.add(new HelpListDialog.Item("台風", "気象庁の台風情報をを表示するカードです。台風の進路予測や勢力が分かります。"));
        itemList.add(new HelpListDialog.Item("東京アメッシュ", "東京都下水道局の降雨データを地図形式で表示します。5分間隔で表示できるので、より局地的な情報が分かります。突発的な雨の予想にも便利です。東京近郊のみの対応です。"));
        // The pressure-sensor entry is listed only on devices that SensorCard.isSupported accepts,
        // so it is the eighth entry, index 7, when shown.
        if (SensorCard.isSupported(getActivity())) {
            itemList.add(new HelpListDialog.Item("気圧センサー", "端末に搭載されている気圧センサーの値を表示します。気圧は標高などの影響を受けますが、自分のいる場所の気圧を確認できます。この機能は気圧センサーを搭載している端末でのみご利用いただけます。"));
        }

        final HelpListDialog dialog = new HelpListDialog(getActivity(), itemList, new HelpListDialog.Listener() {
            @Override
            public void itemClicked(int which) {
                // Each index matches the position of the entry in itemList above. Indexes 5 and 6
                // create the card at once without starting an activity.
                switch (which) {
                    case 0: {
                        Intent intent = new Intent(getActivity(), OneDayWeatherPreference.class);
                        startActivityForResult(intent, INTENT_RQ_ADD_CARD);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(getActivity(), OneWeekWeatherPreference.class);
                        startActivityForResult(intent, INTENT_RQ_ADD_CARD);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(getActivity(), GaikyoPreference.class);
                        startActivityForResult(intent, INTENT_RQ_ADD_CARD);
                        break;
                    }
                    case 3: {
                        Intent intent = new Intent(getActivity(), AmedasPreference.class);
                        startActivityForResult(intent, INTENT_RQ_ADD_CARD);
                        break;
                    }
                    case 4: {
                        Intent intent = new Intent(getActivity(), NowcastPreference.class);
                        startActivityForResult(intent, INTENT_RQ_ADD_CARD);
                        break;
                    }
                    case 5: {
                        // typhoon card, added directly without a preference screen
                        Card.Preference pref = new Card.Preference();
                        // The card type is the only setting, which is enough for addCard to choose
                        // the card class.
                        pref.intMap.put("arg_card_type", Card.TYPE_TYPHOON);

                        addCard(pref);
                        cardList.get(cardList.size() - 1).refresh();

                        adapter.notifyItemInserted(cardList.size() - 1);

                        writePref();
                        break;
                    }
                    case 6: {
                        // Tokyo Amesh card, added directly without a preference screen
                        Card.Preference pref = new Card.Preference();
                        pref.intMap.put("arg_card_type", Card.TYPE_TOKYO_AMESH);

                        addCard(pref);
                        cardList.get(cardList.size() - 1).refresh();

                        adapter.notifyItemInserted(cardList.size() - 1);

                        writePref();
                        break;
                    }
                    case 7: {
                        Intent intent = new Intent(getActivity(), SensorPreference.class);
                        startActivityForResult(intent, INTENT_RQ_ADD_CARD);
                        break;
                    }
                    default:
                        return;

                }
            }
        });
        dialog.setTitle("カードの追加");
        dialog.show();
    }

    /**
     * Empties the list only; it does not dispose the cards, tell the adapter, or save.
     */
    void clear() {
        cardList.clear();
    }

    /**
     * Calls refresh on each card, whereas onResume and onCreateView use refreshTimely.
     */
    void refresh() {
        for (int i = 0; i < cardList.size(); i++) {
            cardList.get(i).refresh();
        }
    }

    void refreshTimely() {
        for (int i = 0; i < cardList.size(); i++)
            cardList.get(i).refreshTimely();
    }

    void rebuild() {
        // Does nothing while the fragment is not attached, because readPref needs the activity.
        if (getActivity() == null) return;
        // The cards that readPref replaces are disposed first, as on detach.
        for (int i = 0; i < cardList.size(); i++) {
            cardList.get(i).dispose();
        }
        // Reloads the stored list into the same cardList object, then redraws every row.
        readPref();
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves every card's preference, in display order, as one JSON array. The array order is the
     * order readPref restores.
     */
    void writePref() {
        ArrayList<Card.Preference> prefList = new ArrayList();
        for (int i = 0; i < cardList.size(); i++) {
            prefList.add(cardList.get(i).getPreference());
        }
        // Needs an attached activity and fragment arguments; the key suffix is the ARG_PREF_ID
        // argument, as in readPref.
        SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences(PREFNAME, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        prefEditor.putString(PREFKEY_CARD_LIST + getArguments().getInt(ARG_PREF_ID), gson.toJson(prefList));
        // commit writes synchronously, so the stored list matches cardList when this method
        // returns.
        prefEditor.commit();
    }

    void readPref() {
        cardList.clear();
        SharedPreferences mainPref = getActivity().getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key falls back to the empty string, and an empty string leaves the card list
        // empty.
        String json = mainPref.getString(PREFKEY_CARD_LIST + getArguments().getInt(ARG_PREF_ID), "");
        if (json.equals("")) return;
        ArrayList<Card.Preference> prefList = new ArrayList<Card.Preference>();
        // The TypeToken gives Gson the element type, so each JSON object is parsed as a
        // Card.Preference.
        Type listType = new TypeToken<ArrayList<Card.Preference>>() {
        }.getType();
        prefList = gson.fromJson(json, listType);

        // Recreates the cards in saved order through addCard, so their positions match the stored
        // array.
        for (int i = 0; i < prefList.size(); i++) {
            addCard(prefList.get(i));
        }
    }
}
