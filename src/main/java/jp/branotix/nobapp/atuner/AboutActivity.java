package jp.branotix.nobapp.atuner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.branotix.nobapp.atuner.pro.R;

/**
 * アプリの「概要」を表示するアクティビティ。
 */
public class AboutActivity extends AppCompatActivity
{
	/**
	 * リストに表示する1行のデータ。
	 */
	private static class KeyValue
	{
		/**
		 * マップのキーとなる文字列。
		 */
		String key;

		/**
		 * マップの値となる文字列。
		 */
		String value;

		KeyValue(final String key, final String value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * キーと値のペアを構築する。
	 *
	 * @param key キー
	 * @param value 値
	 * @return キーと値のペア
	 */
	private KeyValue createKeyValue(final String key, final String value)
	{
		return new KeyValue(key, value);
	}

	/**
	 * アプリのバージョンを表す文字列を取得する。
	 *
	 * @return バージョンを表す文字列
	 */
	private String getVersionText()
	{
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try
		{
			// Flags 0 request only the basic package info, which already includes versionName.
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// On failure the version row shows this fixed English text in place of the version
			// label and number.
			return "Cannot get the package info";
		}
		// Example: a version label of "Version" and a versionName of 1.2 give "Version 1.2".
		return getString(R.string.version) + " " + packageInfo.versionName;
	}

	/**
	 * <code>ListView</code>ウィジェットに表示する項目を作成する。
	 */
	private void buildAboutItems()
	{
		// シンプルアダプタに登録する配列を作成
		List<HashMap<String, String>> groups = new ArrayList<>();

		// バージョン情報
		groups.add(createRow(getString(R.string.about_version_info_title),
			getVersionText(),
			getString(R.string.app_name) + " " + getVersionText()));

		// 変更履歴
		groups.add(createRow(getString(R.string.about_changelog_title),
			getString(R.string.about_changelog_summary),
			getString(R.string.about_changelog_content)));

		// ライセンス
		groups.add(createRow(getString(R.string.about_license_title, getString(R.string.app_name)),
			getString(R.string.about_license_summary),
			getString(R.string.about_license_content)));

		// プライバシーポリシー
		groups.add(createRow(getString(R.string.about_privacy_policy_title),
			getString(R.string.about_privacy_policy_summary),
			getString(R.string.about_privacy_policy_content)));

		// 著作権情報
		groups.add(createRow(getString(R.string.about_copyright_title),
			getString(R.string.about_copyright_summary),
			getString(R.string.about_copyright_content)));

		// 連絡先
		groups.add(createRow(getString(R.string.about_contact_title),
			getString(R.string.about_contact_summary),
			getString(R.string.about_contact_content)));

		// 配列をアダプタに関連付ける
		SimpleAdapter listItemAdapter = new SimpleAdapter(
			this,
			groups,
			R.layout.about_activity_2_line_list_item,
			new String[] { "title", "summary" },
			new int[] { android.R.id.text1, android.R.id.text2 });

		// The adapter's key array picks the title and summary entries for text1 and text2 of the
		// row layout. The content entry is never displayed and is only read back on click.
		ListView listView = findViewById(R.id.aboutList);
		listView.setAdapter(listItemAdapter);

		// 項目選択イベントを捕らえるリスナーを設定。
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				// クリックした項目の情報を取得。
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
				// getItemAtPosition returns the map built by createRow, so the keys match those
				// used there. A row whose content value is null does nothing on tap.
				final String content = map.get("content");
				if (content != null)
				{
					// 項目の内容を表示。
					openLink(map.get("title"), content);
				}
			}
		});
	}

	/**
	 * リストの1行分のマップを作成する。
	 *
	 * @param title タイトル
	 * @param summary 概要
	 * @param content 内容
	 * @return 1行分のマップ
	 */
	private HashMap createRow(final String title, final String summary, final String content)
	{
		// Builds a map with exactly the keys title, summary and content, which are the keys the
		// adapter and the click listener read.
		return toMap(new KeyValue[] {
			createKeyValue("title", title),
			createKeyValue("summary", summary),
			createKeyValue("content", content),
		});
	}

	/**
	 * Copies each pair into a new map in array order; if a key repeats, the later value replaces
	 * the earlier one.
	 */
	private HashMap toMap(final KeyValue[] items)
	{
		final HashMap result = new HashMap();
		for (final KeyValue item : items)
		{
			result.put(item.key, item.value);
		}
		return result;
	}

	/**
	 * 項目のリンク先を開く。
	 *
	 * @param title アラートに表示するアラートタイトル。
	 * @param urlOrMessage アラートに表示するメッセージまたはウェブページを示すＵＲＬ。
	 */
	private void openLink(final String title, final String urlOrMessage)
	{
		// Prefixes are checked in this order and are case-sensitive, so text starting with
		// "HTTPS:" falls through to the plain alert.
		if (urlOrMessage.startsWith("file:"))
		{
			showWebPage(urlOrMessage);
		}
		else if (urlOrMessage.startsWith("http:") || (urlOrMessage.startsWith("https:")))
		{
			// ACTION_VIEW hands the address to an app that can view it.
			startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse(urlOrMessage)));
		}
		else if (urlOrMessage.startsWith("mailto:"))
		{
			try
			{
				// メーラーを呼び出す。
				final Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse(urlOrMessage));
				// The subject is the contact-subject format resource filled in with the app name.
				intent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.about_contact_mail_subject,
					getString(R.string.app_name)));
				startActivity(intent);
			}
			catch (ActivityNotFoundException ex)
			{
				// Reached when no installed app accepts ACTION_SENDTO for the address; an error
				// dialog is shown instead of letting the exception propagate.
				new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.dialog_message_mail_app_not_found)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}
		else
		{
			// 文字列をそのままアラート表示。
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(urlOrMessage);
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * ツールバーを設定する。
	 */
	private void setupToolbar()
	{
		// ツールバーを設定する。
		Toolbar toolbar = findViewById(R.id.toolbar);
		// With a toolbar in the layout, it becomes the support action bar and gets the title
		// directly. Without one, the activity title and any existing action bar are used.
		if (toolbar != null)
		{
			toolbar.setTitle(getString(R.string.format_about_the_app, getString(R.string.app_name)));
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				// Enables the up arrow, whose clicks arrive in onOptionsItemSelected as
				// android.R.id.home.
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		}
		else
		{
			// タイトルを設定する。
			setTitle(getString(R.string.format_about_the_app, getString(R.string.app_name)));
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * ウェブページを表示するアラートを開く。
	 *
	 * @param url ページを表すＵＲＬ。
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebPage(final String url)
	{
		// The WebView exists only inside this dialog; loading starts before the dialog is shown.
		WebView webView = new WebView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setView(webView)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		builder.show();
	}

	/**
	 * setTheme runs before super.onCreate and setContentView, so the inflated views use the stored
	 * theme. setContentView must come before setupToolbar and buildAboutItems, because both look
	 * up views by id.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// テーマの設定を読み込む。
		AppContainer.initSettings(this);
		// initSettings must run before getSettings.
		final int themeResId = AppContainer.getSettings().getAppearance().getThemeIndex().getValue().styleResId;
		setTheme(themeResId);

		// 設定を読み込む。
		AppContainer.initThemeColors(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// ツールバーを設定する。
		setupToolbar();

		// リスト項目を生成する。
		buildAboutItems();
	}

	/**
	 * The home item is consumed here by navigating up to the parent activity within the same task;
	 * all other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			// ActionBar上のアイコンがクリックされた場合。
			case android.R.id.home:
				// ナビゲーションヒエラルキーの上のレベルに戻る
				androidx.core.app.NavUtils.navigateUpFromSameTask(this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
