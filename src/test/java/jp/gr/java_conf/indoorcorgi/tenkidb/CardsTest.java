/*
 * Robolectric tests for each card type: each starts MainActivity from saved tab settings and
 * checks the text, icons and pictures the card shows. setUp calls newSite() before every test.
 * Each test then sets the pages and image sizes the card reads through put and putImage, saves a
 * tab whose card list holds the card's arguments, and starts the activity. Cards that step through
 * frames are clicked with Previous and Next, and idle() runs after each click. The messages under
 * the coordinator layout are then read to catch the newest and oldest limits.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static jp.gr.java_conf.indoorcorgi.tenkidb.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * Cards show this text when their page could not be read. Tests check for it with contains, so
     * only its presence matters.
     */
    private static final String FAILED = "読み込みに失敗しました。";

    @Before
    public void setUp() throws Exception {
        newSite();
    }

    /** The card's image once Picasso (or the card itself) has put a loaded picture in it. */
    private static Drawable loadedImage(View card, int id) {
        ImageView image = card.findViewById(id);
        waitUntil(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        return image.getDrawable();
    }

    /**
     * Tests give images a size of 200x100 or 100x200, so orientation tells which picture is shown.
     * A square image counts as not landscape.
     */
    private static boolean landscape(Drawable drawable) {
        return drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight();
    }

    /**
     * idle() lets the work a click queues run before the test asserts on it.
     */
    private static void click(MainActivity activity, View card, int button) {
        card.findViewById(button).performClick();
        idle();
    }

    /**
     * Reads every text under the coordinator layout, where the stepping cards' limit messages
     * appear in these tests.
     */
    private static String shownMessages(MainActivity activity) {
        return texts(activity.findViewById(R.id.coordinatorLayout));
    }

    @Test
    public void oneDayWeatherShowsARowPerSlotFromALegacySetting() throws Exception {
        // Card type 5 saved with arg_prefecture is the legacy form; the one-day screen writes
        // arg_odw_pref instead. Value 18 resolves to 東京都 東京地方.
        saveTabs("[" + card("arg_card_type:5,arg_prefecture:18") + "]");
        MainActivity activity = startMain().get();
        assertTrue(texts(loadedCard(activity, 0)).contains(FAILED)); // the forecast file isn't there yet
        // Three three-hour slots: two on one day and one past midnight, with ranges "3 5", "20
        // INF" and "0 2".
        put("https://www.data.jma.go.jp/fcd/yoho/wdist/jp/data/wdist/VPFD/130010.json", "{\"areaTimeSeries\":{"
                + "\"timeDefines\":[{\"dateTime\":\"2026-12-08T15:00:00+09:00\"},{\"dateTime\":\"2026-12-08T21:00:00+09:00\"},{\"dateTime\":\"2026-12-09T00:00:00+09:00\"}],"
                + "\"weather\":[\"晴れ\",\"晴れ\",\"雨または雪\"],"
                + "\"wind\":[{\"direction\":\"北東\",\"range\":\"3 5\",\"speed\":2},{\"direction\":\"西\",\"range\":\"20 INF\",\"speed\":6},{\"direction\":\"北\",\"range\":\"0 2\",\"speed\":1}]},"
                + "\"pointTimeSeries\":{\"temperature\":[12,7,-1]}}");
        // Refresh makes the card fetch again, and this time it finds the forecast.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        View card = loadedCard(activity, 0);
        assertTrue(texts(card).startsWith("一日の天気 - 東京都 東京地方\n"));
        ViewGroup rows = card.findViewById(R.id.llOneDayWeatherPlace);
        assertEquals(3, rows.getChildCount());
        // Only rows where the day changes carry it. 15:00 becomes 15-18時, and range "3 5" becomes
        // 3-5.
        assertEquals("8日\n15-18時\n12\n3-5\n", texts(rows.getChildAt(0)));
        // 21:00 spans midnight as 21-0時, and "20 INF" is shown as 20以上.
        assertEquals("21-0時\n7\n20以上\n", texts(rows.getChildAt(1)));
        assertEquals("9日\n0-3時\n-1\n0-2\n", texts(rows.getChildAt(2)));
        // Both early slots are 晴れ, yet 21:00 gets the night icon. Wind icons pair range and
        // direction, but 0-2 gets an icon with no direction.
        int[][] icons = {{R.drawable.ic_weather_sunny, R.drawable.wind_35_ne}, {R.drawable.ic_weather_clear_night, R.drawable.wind_20_w},
                {R.drawable.ic_weather_rainy_snow, R.drawable.wind_02}};
        for (int i = 0; i < 3; i++) {
            // getCreatedFromResId tells which drawable resource the image view was given.
            assertEquals(icons[i][0], shadowOf(((ImageView) rows.getChildAt(i).findViewById(R.id.ivWeather)).getDrawable()).getCreatedFromResId());
            assertEquals(icons[i][1], shadowOf(((ImageView) rows.getChildAt(i).findViewById(R.id.ivWind)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void oneWeekWeatherShowsTheCheckedRegionsOfTheWeekPage() throws Exception {
        // Four region blocks, each starting at a 日付 header. They differ only in the first
        // precipitation cell, -/-/10/20 for region 1 up to -/-/40/20 for region 4, so each shown
        // row tells which block it came from.
        StringBuilder page = new StringBuilder("<table>\n");
        for (int region = 1; region <= 4; region++) {
            page.append("<th colspan=\"2\" class=\"normal\">日付<br><input class=\"print\"></th>\n")
                    .append("<th class=\"weekday\">18日<br>金</th>\n<th class=\"weekday\">19日<br>土</th>\n")
                    .append("<td class=\"for\"><img src=\"a.png\" title=\"晴れ\"></td>\n<td class=\"for\"><img src=\"b.png\" title=\"雨\"></td>\n")
                    .append("<td class=\"for\"><font class=\"pop\">-/-/").append(region).append("0/20</font></td>\n")
                    .append("<td class=\"for\"><font class=\"pop\">60</font></td>\n")
                    .append("<td class=\"for\"><font class=\"temp\">12/3</font></td>\n<td class=\"for\"><font class=\"temp\">9/5</font></td>\n");
        }
        put("https://www.jma.go.jp/jp/week/319.html", page + "</table>\n");
        // The first card checks regions 1 and 3, the second only region 2. The third names
        // prefecture 13, whose page is never put.
        saveTabs("[" + card("arg_card_type:4,arg_prefecture:18,arg_region1:true,arg_region2:false,arg_region3:true,arg_region4:false")
                + "," + card("arg_card_type:4,arg_prefecture:18,arg_region1:false,arg_region2:true,arg_region3:false,arg_region4:false")
                + "," + card("arg_card_type:4,arg_prefecture:13") + "]");
        MainActivity activity = startMain().get();
        // Region names are not in the page, so the card takes them from the prefecture setting.
        // 18日<br>金 is rendered as 18日(金), and temperatures gain ℃.
        assertEquals("週間天気 - 東京都\n東京地方\n18日(金)  晴れ  降水確率 -/-/10/20%  12/3℃\n19日(土)  雨  降水確率 60%  9/5℃\n"
                + "伊豆諸島南部\n18日(金)  晴れ  降水確率 -/-/30/20%  12/3℃\n19日(土)  雨  降水確率 60%  9/5℃\n", texts(loadedCard(activity, 0)));
        assertEquals("週間天気 - 東京都\n伊豆諸島北部\n18日(金)  晴れ  降水確率 -/-/20/20%  12/3℃\n19日(土)  雨  降水確率 60%  9/5℃\n",
                texts(loadedCard(activity, 1)));
        assertTrue(texts(loadedCard(activity, 2)).contains(FAILED)); // 茨城県's page 314 isn't there
    }

    @Test
    public void gaikyoShowsTheOverviewOfTheChosenArea() throws Exception {
        // Tokyo's page adds an h1 and a bold tag. Prefecture 18 reads page 319 and 13 reads page
        // 314, while 45's page is never put.
        put("https://www.jma.go.jp/jp/yoho/319.html", "<h1>東京</h1>\n<pre class=\"textframe\">\n 東京は晴れ。\n 明日は<b>雨</b>。\n</pre>\n");
        put("https://www.jma.go.jp/jp/yoho/314.html", "<pre class=\"textframe\">茨城はくもり。</pre>");
        saveTabs("[" + card("arg_card_type:8,arg_prefecture:18") + "," + card("arg_card_type:8,arg_prefecture:13")
                + "," + card("arg_card_type:8,arg_prefecture:45") + "]");
        MainActivity activity = startMain().get();
        // The leading newline and the first line's leading space are dropped. The second line
        // keeps its space, and the bold tag is stripped.
        assertEquals("天気概況 - 東京都\n東京は晴れ。\n 明日は雨。\n", texts(loadedCard(activity, 0)));
        assertEquals("天気概況 - 茨城県\n茨城はくもり。\n", texts(loadedCard(activity, 1)));
        assertTrue(texts(loadedCard(activity, 2)).contains(FAILED));
    }

    @Test
    public void amedasShowsTheNewestOfUpToTenImagesAndSteps() throws Exception {
        StringBuilder js = new StringBuilder("var a = [];\n");
        // Eleven entries, img0 to img10. Only the first two pictures exist: img0 is landscape and
        // img1 is portrait.
        for (int i = 0; i < 11; i++) js.append("a[a.length] = new ImageInfo(\"img").append(i).append("-00.png\", \"t\");\n");
        put("https://www.jma.go.jp/jp/amedas/hisjs/AmedasRain.js", js.toString());
        putImage("https://www.jma.go.jp/jp/amedas/imgs/temp/206/img0-00.png", 200, 100);
        putImage("https://www.jma.go.jp/jp/amedas/imgs/temp/206/img1-00.png", 100, 200);
        saveTabs("[" + card("arg_card_type:1,arg_chart_type:0,arg_region:6") + "]");
        MainActivity activity = startMain().get();
        View card = loadedCard(activity, 0);
        assertTrue(texts(card).startsWith("アメダス - 気温 関東\n"));
        // The card opens on img0, the first entry of the list.
        assertTrue(landscape(loadedImage(card, R.id.imageView_Main)));
        click(activity, card, R.id.button_Next);
        // Next from the first entry is refused with the newest-data message.
        assertTrue(shownMessages(activity).contains("最新のデータです"));
        click(activity, card, R.id.button_Previous);
        waitUntil(() -> !landscape(loadedImage(card, R.id.imageView_Main)));
        // Eight more steps reach img9, the tenth entry, and still no oldest-data message appears.
        for (int i = 2; i <= 9; i++) click(activity, card, R.id.button_Previous);
        assertFalse(shownMessages(activity).contains("これ以上前のデータはありません"));
        click(activity, card, R.id.button_Previous); // the eleventh image is not kept
        assertTrue(shownMessages(activity).contains("これ以上前のデータはありません"));

        // A refresh that has loaded a shorter list, not yet handed on: stepping still uses the shown list.
        put("https://www.jma.go.jp/jp/amedas/hisjs/AmedasRain.js", js.substring(0, js.indexOf("\n", js.indexOf("img1")) + 1));
        // AsyncTasks now run inline when submitted, so the refresh's load has finished by the time
        // the next click runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        // Nothing is asserted here. The step passes as long as moving on from index 9 of the shown
        // list does not throw.
        click(activity, card, R.id.button_Next); // from the oldest of ten, where the new list has two
    }

    @Test
    public void nowcastStartsAnHourBackAndSteps() throws Exception {
        // Names match their index in the combined list: n0 to n2 sit at 0 to 2, then radar r3 to
        // r13 at 3 to 13. Thunder has its own list, t0 to t7.
        StringBuilder nowcast = new StringBuilder("var n = [];\n"), radar = new StringBuilder("var r = [];\n"), thunder = new StringBuilder("var t = [];\n");
        for (int i = 0; i < 3; i++) nowcast.append("n[n.length] = new ImageInfo(\"n").append(i).append("-01.png\", \"t\");\n");
        for (int i = 3; i < 14; i++) radar.append("r[r.length] = new ImageInfo(\"r").append(i).append("-00.png\", \"t\");\n");
        for (int i = 0; i < 8; i++) thunder.append("t[t.length] = new ImageInfo(\"t").append(i).append(".png\", \"t\");\n");
        put("https://www.jma.go.jp/jp/radnowc/hisjs/nowcast.js", nowcast.toString());
        put("https://www.jma.go.jp/jp/radnowc/hisjs/radar.js", radar.toString());
        put("https://www.jma.go.jp/jp/radnowc/hisjs/thunder.js", thunder.toString());
        // r12 is portrait and r11 landscape, which tells the start frame from the one Next moves
        // to. t6 is the only thunder picture.
        putImage("https://www.jma.go.jp/jp/radnowc/imgs/radar/206/r12-00.png", 100, 200);
        putImage("https://www.jma.go.jp/jp/radnowc/imgs/radar/206/r11-00.png", 200, 100);
        putImage("https://www.jma.go.jp/jp/radnowc/imgs/thunder/206/t6.png", 200, 100);
        saveTabs("[" + card("arg_card_type:7,arg_chart_type:0,arg_region:6") + "," + card("arg_card_type:7,arg_chart_type:1,arg_region:6") + "]");
        MainActivity activity = startMain().get();
        View rain = loadedCard(activity, 0);
        // The rain card's step buttons read 5分前 and 5分後.
        assertEquals("ナウキャスト - 降水 関東\n5分前\n5分後\n", texts(rain));
        // The rain card opens at index 12, on r12.
        assertFalse(landscape(loadedImage(rain, R.id.imageView_Main)));
        click(activity, rain, R.id.button_Next);
        waitUntil(() -> landscape(loadedImage(rain, R.id.imageView_Main)));
        // Three Previous steps: 11 to 12, then 12 to 13, then 13 is the oldest.
        click(activity, rain, R.id.button_Previous);
        click(activity, rain, R.id.button_Previous);
        click(activity, rain, R.id.button_Previous);
        assertTrue(shownMessages(activity).contains("これ以上前のデータはありません"));

        // Radar shrinks to r3 and r4, which gives five entries together with the three nowcast
        // ones.
        put("https://www.jma.go.jp/jp/radnowc/hisjs/radar.js", "var r = [];\nr[r.length] = new ImageInfo(\"r3-00.png\", \"t\");\n"
                + "r[r.length] = new ImageInfo(\"r4-00.png\", \"t\");\n");
        // r4 is landscape, so the wait below proves the step reached it.
        putImage("https://www.jma.go.jp/jp/radnowc/imgs/radar/206/r4-00.png", 200, 100);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        View shortRain = loadedCard(activity, 0);
        click(activity, shortRain, R.id.button_Next); // five images, so from the start index 12 to the oldest
        waitUntil(() -> landscape(loadedImage(shortRain, R.id.imageView_Main)));

        View thunderCard = loadedCard(activity, 1);
        // Thunder steps are labelled 10分前, and the card opens on t6.
        assertEquals("10分前", ((Button) thunderCard.findViewById(R.id.button_Previous)).getText());
        assertTrue(landscape(loadedImage(thunderCard, R.id.imageView_Main)));
    }

    @Test
    public void typhoonShowsUpToThreeWithZoomOrWideImages() throws Exception {
        // The no-typhoon image on the index page makes the card show its no-typhoon text.
        put("https://www.jma.go.jp/jp/typh/index.html", "<img id=\"printImageNoData\" style=\"float:left;\" src=\"img/no-typhoon-print.png\" alt=\"現在、台風情報は発表していません。\">");
        // Four typhoons are flagged across the two forecast kinds, with an unrelated line between
        // them. The card has slots for up to three.
        put("https://www.jma.go.jp/jp/typh/history/typhoon-hist.js", "exist5daysForecast['TC01'] = true;\nvar x = 1;\n"
                + "exist24hrForecast['TC02'] = true;\nexist5daysForecast['TC03'] = true;\nexist24hrForecast['TC04'] = true;\n");
        // TC01's zoom image is landscape and its wide image portrait, so a switch in slot 1 shows.
        // TC02 and TC03 get square images.
        putImage("https://www.jma.go.jp/jp/typh/images/zoom/TC01-00.png", 200, 100);
        putImage("https://www.jma.go.jp/jp/typh/images/wide/TC01-00.png", 100, 200);
        for (String image : new String[]{"zoom/TC02", "wide/TC02", "zoom/TC03", "wide/TC03"}) {
            putImage("https://www.jma.go.jp/jp/typh/images/" + image + "-00.png", 100, 100);
        }
        saveTabs("[" + card("arg_card_type:3") + "]");
        MainActivity activity = startMain().get();
        assertTrue(texts(loadedCard(activity, 0)).contains("現在、台風情報はありません"));
        // A page without that image means typhoons are present.
        put("https://www.jma.go.jp/jp/typh/index.html", "<p>台風第1号</p>");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        View card = loadedCard(activity, 0);
        // The third slot is visible, so at least three typhoons were read from the history script.
        assertEquals(View.VISIBLE, card.findViewById(R.id.linearLayout_Individual_3).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageView_1).getVisibility());
        assertFalse(texts(card).contains("現在、台風情報はありません"));
        assertTrue(landscape(loadedImage(card, R.id.imageView_1)));
        // Wide1 switches slot 1 to the wide image, and Zoom1 switches it back.
        click(activity, card, R.id.button_Wide1);
        waitUntil(() -> !landscape(loadedImage(card, R.id.imageView_1)));
        click(activity, card, R.id.button_Zoom1);
        waitUntil(() -> landscape(loadedImage(card, R.id.imageView_1)));
    }

    @Test
    public void tokyoAmeshComposesTheFramesWithTheirTimes() throws Exception {
        // Three frame names in yyyyMMddHHmm form, newest first. Only the first two have pictures.
        put("https://tokyo-ame.jwa.or.jp/scripts/mesh_index.js", "Amesh.setIndexList([\"202612181230\", \"202612181225\",\"202612181220\"]);\n");
        // Map, mask and frame are all 770x480, so they can be layered at one size.
        putImage("https://tokyo-ame.jwa.or.jp/map/map000.jpg", 770, 480);
        putImage("https://tokyo-ame.jwa.or.jp/map/msk000.png", 770, 480);
        putImage("https://tokyo-ame.jwa.or.jp/mesh/000/202612181230.gif", 770, 480);
        putImage("https://tokyo-ame.jwa.or.jp/mesh/000/202612181225.gif", 770, 480);
        saveTabs("[" + card("arg_card_type:6") + "]");
        MainActivity activity = startMain().get();
        View card = loadedCard(activity, 0);
        TextView time = card.findViewById(R.id.textView_Time);
        ImageView image = card.findViewById(R.id.imageView_Main);
        // The time label is the newest name's month, day, hour and minute, without the year.
        assertEquals("12月18日12時30分", time.getText());
        waitUntil(() -> image.getDrawable() != null);
        // The composed picture is scaled to the card width and keeps 770:480; for example, a width
        // of 770 gives a height of 480.
        assertEquals(Card.cardWidth * 480 / 770, image.getDrawable().getIntrinsicHeight());
        click(activity, card, R.id.button_Next);
        assertTrue(shownMessages(activity).contains("最新のデータです"));
        click(activity, card, R.id.button_Previous);
        assertEquals("12月18日12時25分", time.getText());
        click(activity, card, R.id.button_Previous); // 12:20 is the list's last entry, never a frame
        assertTrue(shownMessages(activity).contains("これ以上前のデータはありません"));
    }

    @Test
    public void sensorShowsThePressureInTheChosenUnit() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        saveTabs("[" + card("arg_card_type:2,arg_pressure_unit:0") + "," + card("arg_card_type:2,arg_pressure_unit:1") + "]");
        MainActivity activity = startMain().get();
        // With no pressure sensor, the card shows only the not-supported message.
        assertEquals("気圧センサー\nお使いの端末は気圧計をサポートしていません\n", texts(loadedCard(activity, 0)));

        // The sensor is added before a second activity starts, because the first activity found
        // none.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        activity = startMain().get();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(new float[]{1013f}).build());
        idle();
        String hpa = texts(loadedCard(activity, 0));
        // The hPa card shows a timestamp line, the raw value 1013, and then the unit.
        assertTrue(hpa, hpa.matches("(?s)気圧センサー\n\\d+月\\d+日 \\d+:\\d\\dの気圧\n1013\nhPa\n"));
        // Unit 1 is atmospheres: 1013 hPa rounds to 1.000 at three places.
        assertTrue(texts(loadedCard(activity, 1)).endsWith("の気圧\n1.000\n気圧\n"));
    }
}
