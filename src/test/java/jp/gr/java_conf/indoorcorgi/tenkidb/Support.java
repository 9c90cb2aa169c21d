package jp.gr.java_conf.indoorcorgi.tenkidb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.SiteServer;

/** What the tests share: a site folder that the stand-in serves, saved tabs, and waiting. */
final class Support {
    static Path site;

    private Support() {}

    /** A new, empty site folder, served from now on. */
    static void newSite() throws IOException {
        site = Files.createTempDirectory("site");
        SiteServer.serve(site);
    }

    /** Puts a file on the site; url is "https://host/path". */
    static void put(String url, String body) throws IOException {
        Path file = file(url);
        Files.write(file, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Puts a black image of the given size, in the format its name ends with. */
    static void putImage(String url, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, url.substring(url.lastIndexOf('.') + 1), file(url).toFile());
    }

    private static Path file(String url) throws IOException {
        Path file = site.resolve(url.replace("https://", ""));
        Files.createDirectories(file.getParent());
        return file;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    /** Saves one tab per card list (prefIds 0, 1, ...) as the app stores them; each list is JSON. */
    static void saveTabs(String... cardLists) {
        StringBuilder tabs = new StringBuilder("[");
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < cardLists.length; i++) {
            tabs.append(i == 0 ? "" : ",").append("{\"pagerId\":").append(i).append(",\"prefId\":").append(i)
                    .append(",\"title\":\"tab").append(i).append("\"}");
            editor.putString("pref_key_card_list" + i, cardLists[i]);
        }
        editor.putString("pref_key_tab_list", tabs + "]").putInt("pref_key_prefecture", 18).commit();
    }

    /** A card's preference as the app stores it, from "key":value pairs (ints or booleans). */
    static String card(String pairs) {
        StringBuilder ints = new StringBuilder(), booleans = new StringBuilder();
        for (String pair : pairs.split(",")) {
            boolean bool = pair.endsWith("true") || pair.endsWith("false");
            StringBuilder to = bool ? booleans : ints;
            to.append(to.length() == 0 ? "" : ",").append('"').append(pair.split(":")[0]).append("\":").append(pair.split(":")[1]);
        }
        return "{\"intMap\":{" + ints + "},\"stringMap\":{},\"booleanMap\":{" + booleans + "}}";
    }

    static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper (and waits for the background work) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The RecyclerView of the page the pager shows. */
    static RecyclerView currentCards(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) return (RecyclerView) page;
        }
        throw new AssertionError("no page shown");
    }

    /** The view of the current page's card at the position, once it has been measured and loaded. */
    static View loadedCard(MainActivity activity, int position) {
        currentCards(activity).scrollToPosition(position);
        for (int i = 0; i < 3; i++) {
            waitUntil(() -> {
                RecyclerView.ViewHolder holder = currentCards(activity).findViewHolderForAdapterPosition(position);
                return Card.cardWidth != 0 && holder != null
                        && holder.itemView.findViewById(R.id.linearLayout_Loading).getVisibility() == View.GONE;
            });
            idle();
        }
        return currentCards(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Every text that the view shows, one a line (empty texts left out). */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().length() == 0 ? "" : ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Presses the screen's OK button. */
    static void clickOk(Activity activity) {
        ArrayList<View> ok = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
    }

    static <T extends View> ArrayList<T> find(View view, Class<T> type) {
        ArrayList<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
