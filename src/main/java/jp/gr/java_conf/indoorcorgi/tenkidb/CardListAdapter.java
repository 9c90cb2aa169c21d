/*
 * Feeds a shared list of cards to a RecyclerView, using each card's type as the view type.
 * onCreateViewHolder inflates the common card frame, adds the content layout for that type into
 * its contents area, and wraps the view in the matching holder subclass. onBindViewHolder then
 * hands the holder to Card.bindView. Because view types equal card types, a holder is only
 * recycled between cards of the same type, so its extra fields always match its card.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the owner makes to the list show up here once the
     * adapter is notified.
     */
    private ArrayList<Card> cardList;
    private Context context;
    private LayoutInflater li;
    /**
     * Set only while the adapter is attached to a RecyclerView.
     */
    private RecyclerView rv = null;

    CardListAdapter(Context context, ArrayList<Card> cardList) {
        this.context = context;
        this.cardList = cardList;
        this.li = LayoutInflater.from(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rv = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        rv = null;
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the card's type constant, which onCreateViewHolder switches on.
        return cardList.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item itself; the parent is
        // passed only for layout parameters. Each content layout is inflated the same way and then
        // added to linearLayout_Contents.
        View view = li.inflate(R.layout.card, parent, false);
        ViewHolder holder;
        switch (viewType) {
            case Card.TYPE_AMEDAS:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_amedas, parent, false));
                holder = new ViewHolderAmedas(view);
                break;
            case Card.TYPE_SENSOR:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_sensor, parent, false));
                holder = new ViewHolderSensor(view);
                break;
            case Card.TYPE_TYPHOON:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_typhoon, parent, false));
                holder = new ViewHolderTyphoon(view);
                break;
            case Card.TYPE_ONE_WEEK_WEATHER:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_one_week_weather, parent, false));
                holder = new ViewHolderOneWeekWeather(view);
                break;
            case Card.TYPE_ONE_DAY_WEATHER:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_one_day_weather, parent, false));
                holder = new ViewHolderOneDayWeather(view);
                break;
            case Card.TYPE_TOKYO_AMESH:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_tokyo_amesh, parent, false));
                holder = new ViewHolderTokyoAmesh(view);
                break;
            case Card.TYPE_NOWCAST:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_nowcast, parent, false));
                holder = new ViewHolderNowcast(view);
                break;
            case Card.TYPE_GAIKYO:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_gaikyo, parent, false));
                holder = new ViewHolderGaikyo(view);
                break;
            // Any other type, including TYPE_NOT_SET, gets the amedas content layout but only the
            // base holder, so no type-specific fields are looked up.
            default:
                ((LinearLayout) view.findViewById(R.id.linearLayout_Contents)).addView(li.inflate(R.layout.card_amedas, parent, false));
                holder = new ViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cardList.get(position).bindView(holder);
    }

    /**
     * Views shared by every card frame. The item root must be a CardView, or the cast in the
     * constructor fails.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        Toolbar tbCard;
        LinearLayout llLoading;
        TextView tvMessage;
        LinearLayout llContents;

        ViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView;
            tbCard = itemView.findViewById(R.id.toolbar_Card);
            llLoading = itemView.findViewById(R.id.linearLayout_Loading);
            tvMessage = itemView.findViewById(R.id.textView_Message);
            llContents = itemView.findViewById(R.id.linearLayout_Contents);
        }
    }

    /**
     * Holder for the amedas layout: one image and previous/next buttons.
     */
    static class ViewHolderAmedas extends ViewHolder {
        ImageView ivMain;
        Button bPrevious;
        Button bNext;

        ViewHolderAmedas(View itemView) {
            super(itemView);
            ivMain = itemView.findViewById(R.id.imageView_Main);
            bPrevious = itemView.findViewById(R.id.button_Previous);
            bNext = itemView.findViewById(R.id.button_Next);
        }
    }

    /**
     * Holder for the sensor layout: label, value and unit text for pressure.
     */
    static class ViewHolderSensor extends ViewHolder {
        TextView tvPressureLabel;
        TextView tvPressureValue;
        TextView tvPressureUnit;

        ViewHolderSensor(View itemView) {
            super(itemView);
            tvPressureLabel = itemView.findViewById(R.id.textView_PressureLabel);
            tvPressureValue = itemView.findViewById(R.id.textView_PressureValue);
            tvPressureUnit = itemView.findViewById(R.id.textView_PressureUnit);
        }
    }

    /**
     * Three parallel lists, one entry per slot. Index i in each list (0 to 2) refers to the same
     * slot: its layout, image, zoom button and wide button.
     */
    static class ViewHolderTyphoon extends ViewHolder {
        ArrayList<LinearLayout> llList;
        ArrayList<ImageView> ivList;
        ArrayList<Button> bZoomList;
        ArrayList<Button> bWideList;

        ViewHolderTyphoon(View itemView) {
            super(itemView);
            llList = new ArrayList<>();
            llList.add(itemView.findViewById(R.id.linearLayout_Individual_1));
            llList.add(itemView.findViewById(R.id.linearLayout_Individual_2));
            llList.add(itemView.findViewById(R.id.linearLayout_Individual_3));
            ivList = new ArrayList<>();
            ivList.add(itemView.findViewById(R.id.imageView_1));
            ivList.add(itemView.findViewById(R.id.imageView_2));
            ivList.add(itemView.findViewById(R.id.imageView_3));
            bZoomList = new ArrayList<>();
            bZoomList.add(itemView.findViewById(R.id.button_Zoom1));
            bZoomList.add(itemView.findViewById(R.id.button_Zoom2));
            bZoomList.add(itemView.findViewById(R.id.button_Zoom3));
            bWideList = new ArrayList<>();
            bWideList.add(itemView.findViewById(R.id.button_Wide1));
            bWideList.add(itemView.findViewById(R.id.button_Wide2));
            bWideList.add(itemView.findViewById(R.id.button_Wide3));
        }
    }

    /**
     * Holder for the one-week layout; only the place container is looked up.
     */
    static class ViewHolderOneWeekWeather extends ViewHolder {
        LinearLayout llPlace;

        ViewHolderOneWeekWeather(View itemView) {
            super(itemView);
            llPlace = itemView.findViewById(R.id.linearLayout_Place);
        }
    }

    /**
     * Same lookup as the one-week holder, but against the one-day layout.
     */
    static class ViewHolderOneDayWeather extends ViewHolder {
        LinearLayout llPlace;

        ViewHolderOneDayWeather(View itemView) {
            super(itemView);
            llPlace = itemView.findViewById(R.id.linearLayout_Place);
        }
    }

    /**
     * Like the amedas holder, plus a time label.
     */
    static class ViewHolderTokyoAmesh extends ViewHolder {
        TextView tvTime;
        ImageView ivMain;
        Button bPrevious;
        Button bNext;

        ViewHolderTokyoAmesh(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.textView_Time);
            ivMain = itemView.findViewById(R.id.imageView_Main);
            bPrevious = itemView.findViewById(R.id.button_Previous);
            bNext = itemView.findViewById(R.id.button_Next);
        }
    }

    /**
     * Same fields and ids as the amedas holder, looked up in the nowcast layout.
     */
    static class ViewHolderNowcast extends ViewHolder {
        ImageView ivMain;
        Button bPrevious;
        Button bNext;

        ViewHolderNowcast(View itemView) {
            super(itemView);
            ivMain = itemView.findViewById(R.id.imageView_Main);
            bPrevious = itemView.findViewById(R.id.button_Previous);
            bNext = itemView.findViewById(R.id.button_Next);
        }
    }

    /**
     * Holder for the gaikyo layout: a single text view.
     */
    static class ViewHolderGaikyo extends ViewHolder {
        TextView tvMain;

        ViewHolderGaikyo(View itemView) {
            super(itemView);
            tvMain = itemView.findViewById(R.id.textView_Main);
        }
    }

}
