/*
 * Settings screen for a Gaikyo card: a spinner lists GaikyoCard.PREFECTURE_TO_STRING and is
 * preselected from the launching intent's arg_prefecture extra. OK returns the card type and the
 * chosen position to the caller under RESULT_FIRST_USER, then closes. prefectureToRegion is a
 * separate lookup from a prefecture index to four region labels, with empty strings in unused
 * slots and a one-label fallback for indexes outside 0 to 56.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/*
 * GaikyoPreferenceActivity
 */
public class GaikyoPreference extends BasePreference {
	/**
	 * Its selected position is the prefecture value handed back in the result intent.
	 */
	private Spinner spPrefecture;

	/**
	 * The adapter is filled and attached before setSelection, so the chosen position refers to a
	 * populated list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウト設定
		setContentView(R.layout.preference_gaikyo);
		spPrefecture = findViewById(R.id.spinner_Prefecture);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Entries follow GaikyoCard.PREFECTURE_TO_STRING order, so the incoming extra and the
		// returned position are both indexes into that array.
		for (int i = 0; i < GaikyoCard.PREFECTURE_TO_STRING.length; i++) {
			adapter.add(GaikyoCard.PREFECTURE_TO_STRING[i]);
		}
		spPrefecture.setAdapter(adapter);

		// デフォルトを選択
		Intent intent = getIntent();
		// Falls back to Tokyo when the caller passes no arg_prefecture extra.
		int prefecture = intent.getIntExtra("arg_prefecture", Card.PREFECTURE_TOKYO);
		// The extra is used directly as a spinner position, so the caller must pass an index into
		// GaikyoCard.PREFECTURE_TO_STRING.
		spPrefecture.setSelection(prefecture);
	}

	/*
	 * OKボタン押下
	 */
	@Override
	public void onOkButtonClick(View view) {
		// 設定値をIntentで返す
		Intent intent = new Intent();
		// The extras use the same keys, arg_card_type and arg_prefecture, that FirstTimePreference
		// writes for its Gaikyo card entry.
		intent.putExtra("arg_card_type", Card.TYPE_GAIKYO);
		// getSelectedItemPosition gives the adapter position, which is the chosen
		// GaikyoCard.PREFECTURE_TO_STRING index.
		intent.putExtra("arg_prefecture", spPrefecture.getSelectedItemPosition());
		// The code and intent are set before finish(), so they are what the launching activity
		// receives.
		setResult(RESULT_FIRST_USER, intent);

		// 設定画面を閉じる。
		finish();
	}

	/*
	 * 都道府県から地方選択肢に変更
	 */
	protected String[] prefectureToRegion(int prefecture) {
		// Builds a new four-slot array on every call, so callers may change it freely. Slot 0
		// always holds a label; slots 1 to 3 hold further region labels, or empty strings where
		// the prefecture has fewer than four regions.
		String[] result;
		switch(prefecture) {
		// Index 0 has one region, so the result is one label followed by three empty strings.
		case 0:
			result = new String[4];
			result[0] = "宗谷地方";
			result[1] = "";
			result[2] = "";
			result[3] = "";
			break;
		// In every case the filled slots come first with no gap, so the number of regions equals
		// the position of the first empty string: index 1 gives two labels, then empties at slots
		// 2 and 3.
		case 1:
			result = new String[4];
			result[0] = "上川地方";
			result[1] = "留萌地方";
			result[2] = "";
			result[3] = "";
			break;
		case 2:
			result = new String[4];
			result[0] = "網走地方";
			result[1] = "北見地方";
			result[2] = "紋別地方";
			result[3] = "";
			break;
		case 3:
			result = new String[4];
			result[0] = "釧路地方";
			result[1] = "根室地方";
			result[2] = "十勝地方";
			result[3] = "";
			break;
		case 4:
			result = new String[4];
			result[0] = "胆振地方";
			result[1] = "日高地方";
			result[2] = "";
			result[3] = "";
			break;
		case 5:
			result = new String[4];
			result[0] = "石狩地方";
			result[1] = "空知地方";
			result[2] = "後志地方";
			result[3] = "";
			break;
		case 6:
			result = new String[4];
			result[0] = "渡島地方";
			result[1] = "檜山地方";
			result[2] = "";
			result[3] = "";
			break;
		case 7:
			result = new String[4];
			result[0] = "青森県津軽";
			result[1] = "青森県下北";
			result[2] = "青森県三八上北";
			result[3] = "";
			break;
		case 8:
			result = new String[4];
			result[0] = "秋田県沿岸";
			result[1] = "秋田県内陸";
			result[2] = "";
			result[3] = "";
			break;
		case 9:
			result = new String[4];
			result[0] = "岩手県内陸";
			result[1] = "岩手県沿岸北部";
			result[2] = "岩手県沿岸南部";
			result[3] = "";
			break;
		// Index 10 fills all four slots; the other indexes with four labels are 18, 22, 26, 44, 45
		// and 47 to 52.
		case 10:
			result = new String[4];
			result[0] = "山形県村山";
			result[1] = "山形県置賜";
			result[2] = "山形県庄内";
			result[3] = "山形県最上";
			break;
		case 11:
			result = new String[4];
			result[0] = "宮城県東部";
			result[1] = "宮城県西部";
			result[2] = "";
			result[3] = "";
			break;
		case 12:
			result = new String[4];
			result[0] = "福島県中通り";
			result[1] = "福島県浜通り";
			result[2] = "福島県会津";
			result[3] = "";
			break;
		case 13:
			result = new String[4];
			result[0] = "茨城県北部";
			result[1] = "茨城県南部";
			result[2] = "";
			result[3] = "";
			break;
		case 14:
			result = new String[4];
			result[0] = "群馬県南部";
			result[1] = "群馬県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 15:
			result = new String[4];
			result[0] = "栃木県南部";
			result[1] = "栃木県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 16:
			result = new String[4];
			result[0] = "埼玉県南部";
			result[1] = "埼玉県北部";
			result[2] = "埼玉県秩父地方";
			result[3] = "";
			break;
		case 17:
			result = new String[4];
			result[0] = "千葉県北西部";
			result[1] = "千葉県北東部";
			result[2] = "千葉県南部";
			result[3] = "";
			break;
		case 18:
			result = new String[4];
			result[0] = "東京地方";
			result[1] = "伊豆諸島北部";
			result[2] = "伊豆諸島南部";
			result[3] = "小笠原諸島";
			break;
		case 19:
			result = new String[4];
			result[0] = "神奈川県東部";
			result[1] = "神奈川県西部";
			result[2] = "";
			result[3] = "";
			break;
		case 20:
			result = new String[4];
			result[0] = "山梨県中・西部";
			result[1] = "山梨県東部・富士五湖";
			result[2] = "";
			result[3] = "";
			break;
		case 21:
			result = new String[4];
			result[0] = "長野県北部";
			result[1] = "長野県中部";
			result[2] = "長野県南部";
			result[3] = "";
			break;
		case 22:
			result = new String[4];
			result[0] = "新潟県下越";
			result[1] = "新潟県中越";
			result[2] = "新潟県上越";
			result[3] = "新潟県佐渡";
			break;
		case 23:
			result = new String[4];
			result[0] = "富山県東部";
			result[1] = "富山県西部";
			result[2] = "";
			result[3] = "";
			break;
		case 24:
			result = new String[4];
			result[0] = "石川県加賀";
			result[1] = "石川県能登";
			result[2] = "";
			result[3] = "";
			break;
		case 25:
			result = new String[4];
			result[0] = "福井県嶺北";
			result[1] = "福井県嶺南";
			result[2] = "";
			result[3] = "";
			break;
		case 26:
			result = new String[4];
			result[0] = "静岡県中部";
			result[1] = "静岡県伊豆";
			result[2] = "静岡県東部";
			result[3] = "静岡県西部";
			break;
		case 27:
			result = new String[4];
			result[0] = "岐阜県美濃地方";
			result[1] = "岐阜県飛騨地方";
			result[2] = "";
			result[3] = "";
			break;
		case 28:
			result = new String[4];
			result[0] = "愛知県西部";
			result[1] = "愛知県東部";
			result[2] = "";
			result[3] = "";
			break;
		case 29:
			result = new String[4];
			result[0] = "三重県北中部";
			result[1] = "三重県南部";
			result[2] = "";
			result[3] = "";
			break;
		// Index 30 has a single label, like indexes 0, 40, 54 and 55.
		case 30:
			result = new String[4];
			result[0] = "大阪府";
			result[1] = "";
			result[2] = "";
			result[3] = "";
			break;
		case 31:
			result = new String[4];
			result[0] = "兵庫県南部";
			result[1] = "兵庫県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 32:
			result = new String[4];
			result[0] = "京都府南部";
			result[1] = "京都府北部";
			result[2] = "";
			result[3] = "";
			break;
		case 33:
			result = new String[4];
			result[0] = "滋賀県南部";
			result[1] = "滋賀県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 34:
			result = new String[4];
			result[0] = "奈良県北部";
			result[1] = "奈良県南部";
			result[2] = "";
			result[3] = "";
			break;
		case 35:
			result = new String[4];
			result[0] = "和歌山県北部";
			result[1] = "和歌山県南部";
			result[2] = "";
			result[3] = "";
			break;
		case 36:
			result = new String[4];
			result[0] = "島根県東部";
			result[1] = "島根県西部";
			result[2] = "島根県隠岐";
			result[3] = "";
			break;
		case 37:
			result = new String[4];
			result[0] = "広島県南部";
			result[1] = "広島県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 38:
			result = new String[4];
			result[0] = "鳥取県東部";
			result[1] = "鳥取県中・西部";
			result[2] = "";
			result[3] = "";
			break;
		case 39:
			result = new String[4];
			result[0] = "岡山県南部";
			result[1] = "岡山県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 40:
			result = new String[4];
			result[0] = "香川県";
			result[1] = "";
			result[2] = "";
			result[3] = "";
			break;
		case 41:
			result = new String[4];
			result[0] = "愛媛県中予";
			result[1] = "愛媛県東予";
			result[2] = "愛媛県南予";
			result[3] = "";
			break;
		case 42:
			result = new String[4];
			result[0] = "徳島県北部";
			result[1] = "徳島県南部";
			result[2] = "";
			result[3] = "";
			break;
		case 43:
			result = new String[4];
			result[0] = "高知県中部";
			result[1] = "高知県東部";
			result[2] = "高知県西部";
			result[3] = "";
			break;
		case 44:
			result = new String[4];
			result[0] = "山口県西部";
			result[1] = "山口県中部";
			result[2] = "山口県東部";
			result[3] = "山口県北部";
			break;
		case 45:
			result = new String[4];
			result[0] = "福岡県福岡地方";
			result[1] = "福岡県北九州地方";
			result[2] = "福岡県筑豊地方";
			result[3] = "福岡県筑後地方";
			break;
		case 46:
			result = new String[4];
			result[0] = "佐賀県南部";
			result[1] = "佐賀県北部";
			result[2] = "";
			result[3] = "";
			break;
		case 47:
			result = new String[4];
			result[0] = "長崎地方南部";
			result[1] = "長崎地方北部";
			result[2] = "長崎県壱岐・対馬";
			result[3] = "長崎県五島";
			break;
		case 48:
			result = new String[4];
			result[0] = "熊本県熊本地方";
			result[1] = "熊本県阿蘇地方";
			result[2] = "熊本県天草・芦北地方";
			result[3] = "熊本県球磨地方";
			break;
		case 49:
			result = new String[4];
			result[0] = "大分県中部";
			result[1] = "大分県北部";
			result[2] = "大分県西部";
			result[3] = "大分県南部";
			break;
		case 50:
			result = new String[4];
			result[0] = "宮崎県南部平野部";
			result[1] = "宮崎県北部平野部";
			result[2] = "宮崎県南部山沿い";
			result[3] = "宮崎県北部山沿い";
			break;
		// Index 51 is the first of two indexes mapped to the same four labels.
		case 51:
			result = new String[4];
			result[0] = "鹿児島県薩摩地方";
			result[1] = "鹿児島県大隅地方";
			result[2] = "種子島・屋久島地方";
			result[3] = "奄美地方";
			break;
		// Index 52 repeats index 51's four labels exactly, so both indexes give equal arrays.
		case 52:
			result = new String[4];
			result[0] = "鹿児島県薩摩地方";
			result[1] = "鹿児島県大隅地方";
			result[2] = "種子島・屋久島地方";
			result[3] = "奄美地方";
			break;
		case 53:
			result = new String[4];
			result[0] = "沖縄本島中南部";
			result[1] = "沖縄本島北部";
			result[2] = "久米島";
			result[3] = "";
			break;
		case 54:
			result = new String[4];
			result[0] = "大東島地方";
			result[1] = "";
			result[2] = "";
			result[3] = "";
			break;
		case 55:
			result = new String[4];
			result[0] = "宮古島地方";
			result[1] = "";
			result[2] = "";
			result[3] = "";
			break;
		// Index 56 is the last mapped index; anything above it goes to the default branch.
		case 56:
			result = new String[4];
			result[0] = "石垣島地方";
			result[1] = "与那国島地方";
			result[2] = "";
			result[3] = "";
			break;
		// Any other index, negatives included, lands here and returns a single generic label with
		// three empty slots instead of throwing.
		default:
			result = new String[4];
			result[0] = "場所";
			result[1] = "";
			result[2] = "";
			result[3] = "";
		}
		// Every branch assigns result before leaving the switch, so the returned array is never
		// null.
		return result;
	}
}
