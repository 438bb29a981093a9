/*
 * Declares the app's persistent settings as a tree: the root registers seven subtrees (analysis,
 * scale, appearance, behavior, rotor, tuning fork, metronome). Each subtree registers its typed
 * entries with defaults in init() and keeps them in fields that getters expose. Custom
 * ValuePreference subclasses convert themes, output streams, note languages and accidentals to and
 * from stored ints or strings, and fall back to a default on unknown input. ScaleSettings and
 * TemperamentSettings cache derived objects (a NoteNaming and a built Temperament) and drop those
 * caches whenever a child reports a change.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import app.audio.SoundPlayer;
import app.music.theory.NoteNaming;
import app.music.theory.Temperament;
import app.settings.ValuePreference;
import app.settings.PrefNode;
import app.settings.PreferenceTree;
import app.settings.VersionedPreferences;

import jp.branotix.nobapp.atuner.pro.R;

final class AppSettings extends VersionedPreferences {
	private static boolean alwaysTrue() { return true; }

	/**
	 * Calls lock() then unlock() on each given preference in turn, in argument order; the init()
	 * methods below call it after registering the listed entries.
	 */
	private static void refreshAll(ValuePreference... prefs) {
		for (ValuePreference pref: prefs) {
			pref.lock();
			pref.unlock();
		}
	}

	/**
	 * Audio analysis settings under the key "analysis". The pitch range lives in its own
	 * PitchRange subtree, while the older flat minPitch and maxPitch keys stay registered as
	 * deprecated entries.
	 */
	static class AnalysisSettings extends PreferenceTree {
		@Override
		protected void init() {
			sampleRate = addInt("sampleRate", 8000);
			// Kept registered only as a deprecated entry; no field holds it and no getter exposes
			// it.
			addFloat("smallFrameRate", 20f).deprecatedSince(1_02_02_00, "2017/04/28");
			bigFrameRate = addFloat("bigFrameRate", 15f);
			pitchRange = new PitchRange(this, "pitchRange");
			addSubtree(pitchRange);

			Temperament std = Temperament.getDefault();
			// The default lower bound is the temperament's frequency for step (1, 0), lowered by
			// half a semitone: a factor of 2^(-0.5/12) ≈ 0.9715. The upper bound below is step (6,
			// 11), raised by the inverse factor ≈ 1.0293. Each end therefore sits midway to the
			// next semitone outside the range.
			final double defMinPitch = std.frequencyAtStep(1, 0) * Math.pow(2, (-0.5/12));
			final double defMaxPitch = std.frequencyAtStep(6, 11) * Math.pow(2, 0.5/12);
			// The deprecated flat keys are tied to the PitchRange min and max through
			// setDependent. pitchRange must already be assigned here, because its getters are
			// called on it.
			addDouble("minPitch", defMinPitch)
					.deprecatedSince(1_02_03_00, "2017/12/1")
					.setDependent(pitchRange.getMinPitch());
			addDouble("maxPitch", defMaxPitch)
					.deprecatedSince(1_02_03_00, "2017/12/1")
					.setDependent(pitchRange.getMaxPitch());

			autoSensitivity = addBoolean("autoSensitivity", true);
			manualSensitivity = addFloat("manualSensitivity", 0f);
			autoThresholdLimit = addFloat("autoThresholdLimit", 0.5f);
		}

		ValuePreference<Boolean> getAutoSensitivity() { return autoSensitivity; }

		AnalysisSettings(PreferenceTree parent) { super(parent, "analysis"); }

		/**
		 * These fields are assigned only in init(), so every getter returns null until init() has
		 * run.
		 */
		private ValuePreference sampleRate;
		private ValuePreference bigFrameRate;
		private PitchRange pitchRange;
		private ValuePreference autoSensitivity;
		private ValuePreference autoThresholdLimit;
		private ValuePreference manualSensitivity;

		ValuePreference<Float> getBigFrameRate() { return bigFrameRate; }
		ValuePreference<Float> getManualSensitivity() { return manualSensitivity; }
		PitchRange getPitchRange() { return pitchRange; }
		ValuePreference<Float> getAutoThresholdLimit() { return autoThresholdLimit; }

		/// Holds the minimum and maximum pitch as one subtree
		static class PitchRange extends PreferenceTree {
			PitchRange(PreferenceTree parent, String key) {
				super(parent, key);
			}

			@Override
			protected void init() {
				// Uses the same default formula as the deprecated keys in AnalysisSettings.init,
				// so both pairs start from equal values.
				Temperament std = Temperament.getDefault();
				final double defMinPitch = std.frequencyAtStep(1, 0) * Math.pow(2, (-0.5/12));
				final double defMaxPitch = std.frequencyAtStep(6, 11) * Math.pow(2, 0.5/12);
				minPitch = addDouble("min", defMinPitch);
				maxPitch = addDouble("max", defMaxPitch);
			}

			private ValuePreference minPitch;
			private ValuePreference maxPitch;

			ValuePreference<Double> getMaxPitch() { return maxPitch; }
			ValuePreference<Double> getMinPitch() { return minPitch; }
		}
	}

	static class AppearanceSettings extends PreferenceTree {
		@Override
		protected void init() {
			// The old string theme key stays registered as deprecated, with a null default. The
			// current choice is stored as an int key by ThemePref.
			addString("theme", null).deprecatedSince(1_02_03_00, "2017/11/18");
			themeIndex = new ThemePref(this, "themeIndex", defaultTheme);
			addPreference(themeIndex);

			shadowEdge = addBoolean("shadowEdge", true);
			transpositionIndicator = addBoolean("transpositionIndicator", alwaysTrue());
			temperamentIndicator = addBoolean("temperamentIndicator", alwaysTrue());
			octaveStretchIndicator = addBoolean("octaveStretchIndicator", false);
			tuningForkButton = addBoolean("tuningForkButton", true);
			metronomeButton = addBoolean("metronomeButton", alwaysTrue());
			noteSelectModeButton = addBoolean("noteSelectModeButton", alwaysTrue());

			// Refreshes five of the seven booleans just added; shadowEdge and tuningForkButton are
			// not passed.
			refreshAll(transpositionIndicator, temperamentIndicator, octaveStretchIndicator, metronomeButton, noteSelectModeButton);
		}

		ValuePreference<Boolean> getMetronomeButton() { return metronomeButton; }

		AppearanceSettings(PreferenceTree parent) { super(parent, "appearance"); }

		private ThemePref themeIndex;
		private ValuePreference shadowEdge;
		private ValuePreference temperamentIndicator;
		private ValuePreference transpositionIndicator;
		private ValuePreference tuningForkButton;
		private ValuePreference octaveStretchIndicator;
		private ValuePreference metronomeButton;
		private ValuePreference noteSelectModeButton;

		ThemePref getThemeIndex() { return themeIndex; }
		ValuePreference<Boolean> getShadowEdge() { return shadowEdge; }
		ValuePreference<Boolean> getTemperamentIndicator() { return temperamentIndicator; }
		ValuePreference<Boolean> getTranspositionIndicator() { return transpositionIndicator; }
		ValuePreference<Boolean> getTuningForkButton() { return tuningForkButton; }
		ValuePreference<Boolean> getOctaveStretchIndicator() { return octaveStretchIndicator; }
		ValuePreference<Boolean> getNoteSelectModeButton() { return noteSelectModeButton; }

		/**
		 * Pairs a style resource with a title string resource. Lookups in themes compare instances
		 * by identity, not by field values.
		 */
		static class ThemeOption {
			final int styleResId;
			final int titleResId;

			ThemeOption(int themeResId, int titleResId) {
				this.styleResId = themeResId;
				this.titleResId = titleResId;
			}

			// Looks up this option's key by scanning all themes
			int getKey() {
				// This is a linear scan comparing references. An option that is not stored in
				// themes reaches the AssertionError.
				for (int i = 0; i < themes.size(); i++)
					if (themes.valueAt(i) == this)
						return themes.keyAt(i);
				throw new AssertionError();
			}
		}
		/**
		 * Stores the selected theme as its integer key in themes rather than as the object itself.
		 * Key 0 serves both as the default and as the fallback.
		 */
		static class ThemePref extends ValuePreference<ThemeOption> {
			ThemePref(PreferenceTree parent, String key, ThemeOption defaultValue) {
				super(parent, key, defaultValue);
			}

			/**
			 * SparseArray.indexOfValue compares with ==, so only the instances held in themes
			 * match. Any other value, null included, maps to key 0, which is the default theme's
			 * key. Example: themes.get(3) is found at index 3, and keyAt gives key 3.
			 */
			private static int keyOf(ThemeOption theme) {
				int index = themes.indexOfValue(theme);
				return index >= 0 ? themes.keyAt(index) : 0;
			}

			@Override
			protected synchronized void loadValue(SharedPreferences prefs) {
				// A missing entry reads as 0 and selects the default theme. A stored key that is
				// not in themes, such as 7, leaves the current value untouched, because
				// selectByIndex ignores unknown keys.
				selectByIndex(prefs.getInt(getFullKey(), 0));
			}

			@Override
			protected synchronized void saveValue(SharedPreferences.Editor editor) {
				editor.putInt(getFullKey(), keyOf(getValue()));
			}

			void selectByIndex(int index) {
				ThemeOption option = themes.get(index, null);
				if (option != null)
					setValue(option);
			}

			@Override
			public void parseValue(String data) {
				// Unlike selectByIndex, an unknown numeric key here falls back to defaultTheme.
				// Text that is not an integer makes Integer.parseInt throw NumberFormatException.
				ThemeOption option = themes.get(Integer.parseInt(data), defaultTheme);
				setValue(option);
			}

			@Override
			public String formatValue() { return String.valueOf(keyOf(getValue())); }
		}

		/**
		 * Key-to-option table, filled once in the static block. The int persisted by ThemePref is
		 * a key in this table, so keys must stay stable for a saved choice to load the same theme.
		 */
		static final SparseArray<ThemeOption> themes = new SparseArray<ThemeOption>();
		static final ThemeOption defaultTheme;
		static {
			themes.put(0, new ThemeOption(R.style.Monochrome_Light, R.string.theme_monochrome));
			themes.put(1, new ThemeOption(R.style.Monochrome_Dark, R.string.theme_monochrome_dark));
			themes.put(2, new ThemeOption(R.style.Monochrome_Contrast_Light, R.string.theme_contrast));
			themes.put(3, new ThemeOption(R.style.Monochrome_Contrast_Dark, R.string.theme_contrast_dark));
			// The default is the option under key 0, the same key that keyOf returns for anything
			// it cannot find.
			defaultTheme = themes.get(0);
		}
	}

	static class BehaviorSettings extends PreferenceTree {
		@Override
		protected void init() {
			inTuneRange = addFloat("inTuneRange", 2.5f);
			inTuneColoring = addBoolean("inTuneColoring", true);
			inTuneSnapping = addBoolean("inTuneSnapping", false);
			// The default output is the Music stream; OutputStreamPref persists it by enum
			// constant name.
			addPreference(outputStream = new OutputStreamPref(this, "outputStream", SoundPlayer.StreamType.Music));
			lockOrientation = addBoolean("lockOrientation", false);
			keepScreenOn = addBoolean("keepScreenOn", true);
		}
		BehaviorSettings(PreferenceTree parent) { super(parent, "behavior"); }

		private ValuePreference inTuneRange, inTuneColoring;
		private ValuePreference inTuneSnapping;
		private ValuePreference lockOrientation;
		private ValuePreference keepScreenOn;
		private OutputStreamPref outputStream;

		ValuePreference<Float> getInTuneRange() { return inTuneRange; }
		ValuePreference<Boolean> getInTuneColoring() { return inTuneColoring; }
		ValuePreference<Boolean> getInTuneSnapping() { return inTuneSnapping; }
		OutputStreamPref getOutputStream() { return outputStream; }
		ValuePreference<Boolean> getLockOrientation() { return lockOrientation; }
		ValuePreference<Boolean> getKeepScreenOn() { return keepScreenOn; }

		static class OutputStreamPref extends ValuePreference<SoundPlayer.StreamType> {
			OutputStreamPref(PreferenceTree parent, String key, SoundPlayer.StreamType defaultValue) {
				super(parent, key, defaultValue);
			}

			@Override
			public void parseValue(String data) {
				SoundPlayer.StreamType type;
				try {
					// Enum.valueOf throws IllegalArgumentException when no constant has the given
					// name, for example "Foo"; the value then falls back to Music.
					type = SoundPlayer.StreamType.valueOf(data);
				} catch (IllegalArgumentException e) {
					type = SoundPlayer.StreamType.Music;
				}
				setValue(type);
			}

			@Override
			public String formatValue() {
				// name() yields exactly the text valueOf accepts, so a formatted value parses back
				// to the same constant.
				return getValue().name();
			}
		}
	}

	static class RotorSettings extends PreferenceTree {
		@Override
		protected void init() {
			visibility = addBoolean("visibility", true);
			sensitivity = addFloat("sensitivity", 1f);
			thickness = addFloat("thickness", 1f);
		}
		RotorSettings(PreferenceTree parent) { super(parent, "rotor"); }

		private ValuePreference visibility;
		private ValuePreference sensitivity;
		private ValuePreference thickness;

		ValuePreference<Boolean> getVisibility() { return visibility; }
		ValuePreference<Float> getSensitivity() { return sensitivity; }
		ValuePreference<Float> getThickness() { return thickness; }
	}

	/**
	 * Holds the temperament subtree, the transposition offset, the note label subtree and the note
	 * selection subtree. It also keeps a lazily built NoteNaming that depends on the temperament
	 * and the note label.
	 */
	static class ScaleSettings extends PreferenceTree {
		@Override
		protected void onChildChanged(PrefNode source) {
			// Cleared before super.onChildChanged runs, so the cache is already empty when the
			// change is passed on, and the next getNoteLabelSet call rebuilds it from current
			// values.
			cachedNoteLabelSet = null;
			super.onChildChanged(source);
		}

		@Override
		protected void init() {
			temperament = new TemperamentSettings(this);
			addSubtree(temperament);
			// Deprecated entry, kept registered with no field or getter.
			addInt("referencePitchIndex", 57).deprecatedSince(1_02_03_00, "2017/12/01");
			transpositionOffset = addInt("transpositionOffset", 0);
			noteLabel = new NoteLabel(this);
			addSubtree(noteLabel);
			noteSelection = new NoteSelection(this, "noteSelection");
			addSubtree(noteSelection);

			refreshAll(transpositionOffset);
		}
		ScaleSettings(PreferenceTree parent) { super(parent, "scale"); }

		private TemperamentSettings temperament;
		private ValuePreference transpositionOffset;
		private NoteLabel noteLabel;
		private NoteSelection noteSelection;

		private NoteNaming cachedNoteLabelSet = null;

		NoteSelection getNoteSelection() { return noteSelection; }
		NoteLabel getNoteLabel() { return noteLabel; }
		TemperamentSettings getTemperament() { return temperament; }
		ValuePreference<Integer> getTranspositionOffset() { return transpositionOffset; }

		/**
		 * Built on first use from the built temperament plus the current language and accidental,
		 * then reused until onChildChanged clears it. A null result from findInterval throws
		 * AssertionError rather than being returned.
		 */
		NoteNaming getNoteLabelSet() {
			if (cachedNoteLabelSet == null) {
				cachedNoteLabelSet = this.temperament.buildTemperament().findInterval(noteLabel.getLanguage().getValue(), noteLabel.getAccidental().getValue());
				if (cachedNoteLabelSet == null)
					throw new AssertionError("Missing compatible NoteLabelSet");
			}
			return cachedNoteLabelSet;
		}

		/**
		 * Persists a temperament as four entries (registered name, key offset, base pitch and
		 * octave stretch) and caches the Temperament object built from them.
		 */
		static class TemperamentSettings extends PreferenceTree {
			@Override
			public void onChildChanged(PrefNode source) {
				// Any child change invalidates the cached Temperament; buildTemperament recreates
				// it from the stored entries on its next call.
				temperamentValue = null;
				super.onChildChanged(source);
			}

			@Override
			protected void init() {
				name = addString("name", app.music.theory.Temperament.defaultRegistration().getName());
				key = addInt("key", 0);
				pitch = addDouble("pitch", 440.0);
				stretch = addDouble("stretch", 0.0);
				refreshAll(stretch, name, key);
			}
			TemperamentSettings(PreferenceTree parent) { super(parent, "temperament"); }

			private app.music.theory.Temperament temperamentValue = null;

			private ValuePreference name, key;
			private ValuePreference pitch;
			private ValuePreference stretch;

			ValuePreference<String> getName() { return name; }
			ValuePreference<Integer> getKey() { return key; }
			ValuePreference<Double> getPitch() { return pitch; }
			ValuePreference<Double> getStretch() { return stretch; }

			public void applyTemperament(app.music.theory.Temperament temperament) {
				beginBatch();
				name.setValue(temperament.registration().getName());
				key.setValue(temperament.getKeyOffset());
				pitch.setValue(temperament.getBaseFrequency());
				stretch.setValue(temperament.octaveStretch);
				endBatch(true);
				// Assigned only after endBatch, so any clearing of the cache by onChildChanged
				// while the batch ends cannot discard it. The passed object then serves as the
				// cache without being rebuilt through the registry.
				this.temperamentValue = temperament;
			}

			public app.music.theory.Temperament buildTemperament() {
				// Creates the Temperament only when the cache is empty, passing name, pitch,
				// stretch and key in that argument order. The casts rely on the types these
				// entries were registered with in init().
				if (temperamentValue == null)
					temperamentValue = app.music.theory.Temperament.TemperamentRegistry.create(
							(String) name.getValue(), (Double) pitch.getValue(), (Double) stretch.getValue(), (Integer) key.getValue());
				return temperamentValue;
			}
		}

		/**
		 * Note naming choice, made of a language and an accidental style. Both are persisted by
		 * name, and ScaleSettings.getNoteLabelSet reads them.
		 */
		static class NoteLabel extends PreferenceTree {
			@Override
			protected void init() {
				language = new NoteLanguagePref(this, "language", NoteNaming.NoteLanguage.DEFAULT);
				accidental = new AccidentalPref(this, "accidental", NoteNaming.Accidental.DEFAULT);
				addPreference(language);
				addPreference(accidental);
				refreshAll(language, accidental);
			}
			NoteLabel(PreferenceTree parent) { super(parent, "noteLabel"); }

			private NoteLanguagePref language;
			private AccidentalPref accidental;

			NoteLanguagePref getLanguage() { return language; }
			AccidentalPref getAccidental() { return accidental; }
		}

		static class AccidentalPref extends ValuePreference<NoteNaming.Accidental> {
			AccidentalPref(PreferenceTree parent, String key, NoteNaming.Accidental defaultValue) {
				super(parent, key, defaultValue);
			}

			@Override
			public void parseValue(String data) {
				// When fromName returns null for an unrecognized name, the default accidental is
				// stored instead of null.
				NoteNaming.Accidental sign = NoteNaming.Accidental.fromName(data);
				if (sign == null)
					sign = NoteNaming.Accidental.DEFAULT;
				setValue(sign);
			}

			@Override
			public String formatValue() {
				return getValue().accidentalName;
			}
		}

		static class NoteLanguagePref extends ValuePreference<NoteNaming.NoteLanguage> {
			NoteLanguagePref(PreferenceTree parent, String key, NoteNaming.NoteLanguage defaultValue) {
				super(parent, key, defaultValue);
			}

			@Override
			public void parseValue(String data) {
				// When fromName returns null for an unrecognized name, the default language is
				// stored instead of null.
				NoteNaming.NoteLanguage language = NoteNaming.NoteLanguage.fromName(data);
				if (language == null)
					language = NoteNaming.NoteLanguage.DEFAULT;
				setValue(language);
			}

			@Override
			public String formatValue() {
				return getValue().languageName;
			}
		}

		/// Note selection preferences kept together in one subtree
		static class NoteSelection extends PreferenceTree {
			@Override
			protected void init() {
				auto = addBoolean("auto", true);
				manual = addInt("manual", 0);
				autoOctave = addBoolean("autoOctave", true);
				refreshAll(auto, manual, autoOctave);
			}
			NoteSelection(PreferenceTree parent, String key) { super(parent, key); }

			private ValuePreference auto;
			private ValuePreference manual;
			private ValuePreference autoOctave;

			ValuePreference<Boolean> getAuto() { return auto; }
			ValuePreference<Integer> getManual() { return manual; }
			ValuePreference<Boolean> getAutoOctave() { return autoOctave; }
		}
	}

	static class TuningForkSettings extends PreferenceTree {
		@Override
		protected void init() {
			volume = addFloat("volume", 4f/7f);
			relativePitchIndex = addInt("relativePitchIndex", 0);
			keepOnAfterClose = addBoolean("keepOnAfterClose", false);
			holdTunerOn = addBoolean("holdTunerOn", true);
			// holdTunerOn is not passed here, unlike the other three entries.
			refreshAll(volume, relativePitchIndex, keepOnAfterClose);
		}
		TuningForkSettings(PreferenceTree parent) { super(parent, "tuningFork"); }

		private ValuePreference volume;
		private ValuePreference relativePitchIndex;
		private ValuePreference keepOnAfterClose;
		private ValuePreference holdTunerOn;

		ValuePreference<Float> getVolume() { return volume; }
		ValuePreference<Integer> getRelativePitchIndex() { return relativePitchIndex; }
		ValuePreference<Boolean> getKeepOnAfterClose() { return keepOnAfterClose; }
		ValuePreference<Boolean> getHoldTunerOn() { return holdTunerOn; }
	}

	/**
	 * Metronome volume, tempo and two flags; unlike most subtrees, this one calls no refreshAll
	 * after registering.
	 */
	static class MetronomeSettings extends PreferenceTree {
		@Override
		protected void init() {
			volume = addFloat("volume", 0.5f);
			tempo = addFloat("tempo", 120f);
			keepBeat = addBoolean("keepBeat", false);
			snapTempo = addBoolean("snapTempo", true);
		}
		MetronomeSettings(PreferenceTree parent) { super(parent, "metronome"); }

		private ValuePreference volume;
		private ValuePreference tempo;
		private ValuePreference keepBeat;
		private ValuePreference snapTempo;

		ValuePreference<Float> getVolume() { return volume; }
		ValuePreference<Float> getTempo() { return tempo; }
		ValuePreference<Boolean> getKeepBeat() { return keepBeat; }
		ValuePreference<Boolean> getSnapTempo() { return snapTempo; }
	}

	AppSettings(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		analysis = new AnalysisSettings(this);
		addSubtree(analysis);

		scale = new ScaleSettings(this);
		addSubtree(scale);

		appearance = new AppearanceSettings(this);
		addSubtree(appearance);

		behavior = new BehaviorSettings(this);
		addSubtree(behavior);

		rotor = new RotorSettings(this);
		addSubtree(rotor);

		tuningFork = new TuningForkSettings(this);
		addSubtree(tuningFork);

		metronome = new MetronomeSettings(this);
		addSubtree(metronome);
	}

	private AnalysisSettings analysis;
	private ScaleSettings scale;
	private AppearanceSettings appearance;
	private BehaviorSettings behavior;
	private RotorSettings rotor;
	private TuningForkSettings tuningFork;
	private MetronomeSettings metronome;

	AnalysisSettings getAnalysis() { return analysis; }
	ScaleSettings getScale() { return scale; }
	AppearanceSettings getAppearance() { return appearance; }
	BehaviorSettings getBehavior() { return behavior; }
	RotorSettings getRotor() { return rotor; }
	TuningForkSettings getTuningFork() { return tuningFork; }
	MetronomeSettings getMetronome() { return metronome; }
}
