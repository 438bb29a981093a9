/*
 * Extends NumberPicker to pick a key from note labels listed in reverse order. Key index k is
 * shown at picker value max − k, so with 12 notes key 0 sits at value 11 and key 11 at value 0.
 * setKeyLabels rebuilds the range and labels while keeping the current key.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import app.settings.MathUtils;
import app.music.theory.NoteNaming;

public final class MusicalKeyPicker extends NumberPicker
{
	/**
	 * Child views, including the picker's editable text field, cannot take focus.
	 */
	private void configureFocus()
	{
		// 子ビューへのフォーカスを禁止する。
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setFocusableInTouchMode(false);
	}

	/**
	 * 値のインデックスを表示インデックスに変換する。値の範囲の大きさをＭとすると、
	 * 両者は「(M - 1) - i」の関係にある。
	 *
	 * @param valueIndex 値インデックス。
	 * @return 対応する表示インデックス。
	 */
	private int toDisplayIndex(final int valueIndex)
	{
		return getMaxValue() - valueIndex;
	}

	/**
	 * 表示インデックスを値のインデックスに変換する。表示インデックスは値の範囲の大きさで
	 * 剰余をとってから変換する。
	 *
	 * @param displayIndex 表示インデックス。
	 * @return 対応する値インデックス。
	 */
	private int toValueIndex(final int displayIndex)
	{
		// The input is wrapped into the range first. With 12 notes, −1 becomes 11 and maps to
		// value 0, and 13 becomes 1 and maps to value 10.
		return getMaxValue() - MathUtils.floorModInt(displayIndex, getCount());
	}

	public MusicalKeyPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		configureFocus();
	}

	/**
	 * 表示されている鍵盤につけるラベルを設定する。
	 *
	 * @param noteSet 選択している音名のセット。
	 */
	public void setKeyLabels(NoteNaming noteSet)
	{
		// 現在のキー音を記憶しておく。
		int keyIndex = getKeyIndex();
		// The key is read before the range changes, because the value-to-key mapping depends on
		// the maximum set next.
		final int noteCount = noteSet.stepCount;
		setMinValue(0);
		setMaxValue(noteCount - 1);

		// ラベルの長さが異なるものが混ざる場合があるので、ここで揃える。
		String[] values = new String[noteCount];

		// ラベルの最大長を求める。
		int maxLabelLength = 0;
		for (int i = 0; i < noteCount; ++i)
		{
			maxLabelLength = Math.max(maxLabelLength, noteSet.getLabel(i).text.length());
		}

		// 空白でパディングした長さが揃ったラベルが生成される。
		for (int i = 0; i < noteCount; ++i)
		{
			// Uses the maximum just set, so value i shows the label of key noteCount − 1 − i.
			int labelIndex = toDisplayIndex(i);
			StringBuilder sb = new StringBuilder(noteSet.getLabel(labelIndex).text);
			// Pads with trailing spaces up to the longest label; for example, a one-character
			// label becomes two characters when the longest label has two.
			for (int pos = sb.length(); pos < maxLabelLength; ++pos)
			{
				sb.append(' ');
			}
			values[i] = sb.toString();
		}
		setDisplayedValues(values);

		// キー音の設定を復元する。
		setKeyIndex(keyIndex);

		// 折り返し表示を有効にする。
		setWrapSelectorWheel(true);
	}

	/**
	 * 鍵盤数を取得する。
	 *
	 * @return 鍵盤数。
	 */
	public int getCount()
	{
		return getMaxValue() - getMinValue() + 1;
	}

	/**
	 * 現在選択されている鍵盤のインデックスを取得する。
	 *
	 * @return 開始音を表す、0から始まるインデックス。
	 */
	public int getKeyIndex()
	{
		return toDisplayIndex(getValue());
	}

	/**
	 * 鍵盤の開始音を設定する。
	 *
	 * @param startNote 開始音を表す、0から始まるノート番号。
	 */
	public void setKeyIndex(final int startNote)
	{
		setValue(toValueIndex(startNote));
	}
}
