/*
 * Provides a settings entry that toggles the visibility of five controls. Each constructor loads a
 * fixed list of appearance settings with their labels and sets the summary. A click opens a dialog
 * with one check box per setting, in list order. OK writes every box's state back to its setting,
 * saves the settings and refreshes the summary, while Cancel leaves them unchanged. The check box
 * list exists only while the dialog is open, and instance state carries just the boxes' states as
 * a boolean array.
 */
package jp.branotix.nobapp.atuner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.settings.ValuePreference;

import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.atuner.pro.R;

/**
 * コントロールの表示／非表示を設定するプリファレンス。
 */
class ControlsVisibilityPreference extends Preference
{
	/**
	 * コントロールおよび表示テキストのペア。
	 */
	private static class VisibilityItem
	{
		/**
		 * The setting is read as a Boolean; its getValue result is cast to Boolean wherever it is
		 * used.
		 */
		ValuePreference control;
		String label;

		VisibilityItem(ValuePreference control, String label)
		{
			this.control = control;
			this.label = label;
		}
	}

	/** 項目のリスト。 */
	private List<VisibilityItem> items = new ArrayList<>();

	/** 画面に含まれるチェックボックスのリスト。 */
	private List<AppCompatCheckBox> checkBoxes = null;

	/**
	 * Labels are resolved to strings once, when the item is added. Item order fixes both the check
	 * box order in the dialog and the index used by applyChanges.
	 */
	private void addItem(@StringRes int labelResId, ValuePreference control)
	{
		items.add(new VisibilityItem(control, getContext().getString(labelResId)));
	}

	private void loadItems()
	{
		// Runs from the constructors, so the settings in AppContainer must already be initialized
		// when this preference is created.
		AppSettings.AppearanceSettings appearance = AppContainer.getSettings().getAppearance();
		addItem(R.string.tuning_fork_button, appearance.getTuningForkButton());
		addItem(R.string.metronome_button, appearance.getMetronomeButton());
		addItem(R.string.transposition_indicator, appearance.getTranspositionIndicator());
		addItem(R.string.temperament_indicator, appearance.getTemperamentIndicator());
		addItem(R.string.note_selection_mode_button, appearance.getNoteSelectModeButton());
		// Called here so the summary reflects the stored values before the dialog is first opened.
		updateSummary();
	}

	/** 各アイテムの変更をコントロールに反映する。 */
	private void applyChanges()
	{
		// Index i of checkBoxes belongs to index i of items, as built by showVisibilityDialog.
		// This runs from the OK button, before the dismiss listener clears the list.
		for (int i = 0; i < items.size(); i++)
		{
			VisibilityItem item = items.get(i);
			AppCompatCheckBox checkBox = checkBoxes.get(i);
			boolean isChecked = checkBox.isChecked();
			// Every item is written, locked ones included.
			item.control.setValue(isChecked);
		}
		// Saves the settings right after all values are set.
		AppContainer.getSettings().saveNow();

		// プリファレンスのサマリーを更新する。
		updateSummary();
	}

	/**
	 * コントロール表示設定ダイアログを開く。
	 */
	private void showVisibilityDialog()
	{
		// ダイアログのビューを構築する。
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		// The same padding is used on all four sides, taken from a dimension resource in pixels.
		int padding = getContext().getResources().getDimensionPixelSize(
				R.dimen.alert_dialog_padding);
		layout.setPadding(padding, padding, padding, padding);
		layout.setOrientation(LinearLayout.VERTICAL);

		// チェックボックスのリストを作成する。
		checkBoxes = new ArrayList<>();
		// A fresh list is built each time the dialog opens; the dismiss listener sets it back to
		// null.
		for (int i = 0; i < items.size(); i++)
		{
			VisibilityItem item = items.get(i);

			// 項目ごとにレイアウトを準備する。
			RelativeLayout row = new RelativeLayout(getContext());
			layout.addView(row);
			row.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER_VERTICAL);

			// チェックボックスを作成する。
			AppCompatCheckBox checkBox = new AppCompatCheckBox(getContext());
			row.addView(checkBox);

			// Locked items get a lock icon and a disabled check box, so their value is shown but
			// cannot be changed.
			boolean isLocked = item.control.isLocked();

			// チェックボックスのレイアウトを準備する。
			int padSize = getContext().getResources().getDimensionPixelSize(
				R.dimen.quick_setting_item_padding);
			RelativeLayout.LayoutParams checkBoxLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			if (isLocked)
			{
				// ロックされた項目には鍵アイコンを左に表示する。
				AppCompatImageView icon = new AppCompatImageView(getContext());
				// Ids start at 1, because RIGHT_OF 0 would mean no anchor.
				icon.setId(i + 1);
				icon.setImageResource(R.drawable.ic_lock_item_icon);
				icon.setColorFilter(AppContainer.getThemeColors().getTextColor(), PorterDuff.Mode.SRC_IN);
				icon.setScaleType(ImageView.ScaleType.CENTER);
				RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				imageLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				icon.setLayoutParams(imageLayout);
				row.addView(icon);
				// Without this rule the check box, which fills the row width, would sit over the
				// icon.
				checkBoxLayout.addRule(RelativeLayout.RIGHT_OF, i + 1);
			}
			checkBox.setLayoutParams(checkBoxLayout);
			checkBox.setPadding(padSize, padSize, padSize, padSize);
			// Unboxing means the setting's value must be a non-null Boolean here.
			checkBox.setChecked((Boolean)item.control.getValue());
			checkBox.setEnabled(!isLocked);
			checkBox.setText(item.label);
			checkBoxes.add(checkBox);
		}

		// ダイアログを作成する。
		Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setView(layout)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			// Cancel has no listener and only closes the dialog; only OK calls applyChanges.
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				applyChanges();
			}
		})
				.create();

		// ダイアログが閉じられたときに呼ばれる処理を登録する。
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			// Runs on every close, whether OK or Cancel, after the button's click handling, so
			// applyChanges still sees the list.
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// チェックボックスのリストを破棄する。
				checkBoxes = null;
			}
		});

		// ダイアログを表示する。
		dialog.show();
	}

	/** プリファレンスのサマリーを更新する。 */
	private void updateSummary()
	{
		// Counts the items whose setting is true. Example: three of five visible gives quantity 3
		// and format arguments 3 and 5.
		int count = 0;
		for (VisibilityItem item : items)
		{
			if ((Boolean)item.control.getValue())
			{
				count += 1;
			}
		}
		setSummary(
			getContext().getResources().getQuantityString(
				R.plurals.control_visibility_summary_format,
				count,
				count, items.size()));
	}

	/**
	 * All three constructors call loadItems after super, so the items exist before any click.
	 */
	public ControlsVisibilityPreference(final Context context)
	{
		super(context);
		loadItems();
	}

	public ControlsVisibilityPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		loadItems();
	}

	public ControlsVisibilityPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		loadItems();
	}

	@Override
	protected void onClick()
	{
		showVisibilityDialog();
	}

	/**
	 * Returns no default, so any default value given in XML is ignored.
	 */
	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index)
	{
		return null;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// The state carries nothing of the base class.
		super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
		// State is applied only while a dialog is open to receive it. The Parcelable is written
		// into a fresh Parcel and read back as the boolean array written by onSaveInstanceState.
		if (checkBoxes != null)
		{
			Parcel parcel = Parcel.obtain();
			state.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final int size = checkBoxes.size();
			final boolean[] values = new boolean[size];
			parcel.readBooleanArray(values);
			for (int i = 0; i < size; i++)
			{
				AppCompatCheckBox checkBox = checkBoxes.get(i);
				checkBox.setChecked(values[i]);
			}
			// The Parcel comes from a pool, so it is returned once it has been read.
			parcel.recycle();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		// The superclass state is discarded; only the check box states are saved.
		super.onSaveInstanceState();
		return new Parcelable()
		{
			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags)
			{
				// The states are read when the Parcelable is written, not when it is created; with
				// no open dialog, nothing is written.
				if (checkBoxes != null)
				{
					final int size = checkBoxes.size();
					final boolean[] values = new boolean[size];
					for (int i = 0; i < size; i++)
					{
						AppCompatCheckBox checkBox = checkBoxes.get(i);
						values[i] = checkBox.isChecked();
					}
					dest.writeBooleanArray(values);
				}
			}
		};
	}

	/**
	 * Does nothing, because the check box values are loaded from the app settings when the dialog
	 * opens.
	 */
	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
	{
	}
}
