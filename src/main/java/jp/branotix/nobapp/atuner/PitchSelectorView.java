/*
 * Compound control for choosing one note index with a seek bar, decrement and increment buttons,
 * and a note label. The index stays between fixed ends, minIndex and maxIndex, and between movable
 * limits an owner may narrow. Changes through setPitchIndex are clamped to the limits, redrawn by
 * refresh, and reported to the listener only when the index really changes. Holding a button
 * starts a background thread that posts one step to the UI thread every 150 ms until release or an
 * end is reached. setTemperament carries the index, ends and limits over to another temperament
 * through their cents values.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;

public class PitchSelectorView extends LinearLayout {

    private Temperament temperament = Temperament.getDefault();

    /**
     * Default of 57, which an attribute can override; readAttributes then clamps it into the ends.
     */
    private int pitchIndex = 57;

    private PitchLabelView label;

    private SeekBar seekBar;

    private Button incButton;

    private Button decButton;

    /**
     * Fixed ends of the range, 9 and 108 unless attributes set others; they also size the seek
     * bar.
     */
    private int minIndex = 9;

    private int maxIndex = 108;

    /**
     * Movable bounds inside the ends. setPitchIndex clamps to these, while the buttons are enabled
     * by the ends.
     */
    private int lowerLimit;

    private int upperLimit;

    /**
     * Created on the constructing thread, normally the UI thread, so steps posted from the repeat
     * thread run there.
     */
    private final Handler handler = new Handler();

    private final Runnable incRunnable = new Runnable() {
        @Override
        public void run() {
            step(+1);
        }
    };

    private final Runnable decRunnable = new Runnable() {
        @Override
        public void run() {
            step(-1);
        }
    };

    private PitchChangeListener changeListener;

    /**
     * repeatThread is non-null while a repeat runs; stopRepeat asks that loop to end.
     */
    private Thread repeatThread = null;
    private boolean stopRepeat = false;

    private boolean isRepeating() {
        return repeatThread != null;
    }

    /**
     * Does nothing if a repeat is already running. The loop posts the action, then sleeps 150 ms,
     * so about 6.7 steps per second, and an interrupt ends it too. On exit the thread resets both
     * fields itself.
     */
    private void startRepeat(final Runnable action) {
        if (!isRepeating()) {
            stopRepeat = false;
            repeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopRepeat) {
                        handler.post(action);
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException ignored) {
                            stopRepeat = true;
                        }
                    }
                    stopRepeat = false;
                    repeatThread = null;
                }
            });
            repeatThread.start();
        }
    }

    /**
     * Only raises the flag, and the thread ends after its current sleep. isRepeating stays true
     * until then, so a new long press inside that window starts no new repeat.
     */
    private void stopRepeating() {
        if (isRepeating()) {
            stopRepeat = true;
        }
    }

    /**
     * setPitchIndex clamps, so a step past a limit leaves the index where it is.
     */
    private void step(int delta) {
        setPitchIndex(getPitchIndex() + delta);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.pitchSelectorAttrs, defStyleAttr, 0);

        // Limits start at the ends, and the initial index is clamped into them. For example, an
        // index of 120 with max 108 becomes 108.
        pitchIndex = a.getInteger(R.styleable.pitchSelectorAttrs_pitchIndex, pitchIndex);
        minIndex = a.getInteger(R.styleable.pitchSelectorAttrs_pitchIndexMin, minIndex);
        maxIndex = a.getInteger(R.styleable.pitchSelectorAttrs_pitchIndexMax, maxIndex);
        lowerLimit = minIndex;
        upperLimit = maxIndex;
        if (pitchIndex > maxIndex) {
            pitchIndex = maxIndex;
        } else if (pitchIndex < minIndex) {
            pitchIndex = minIndex;
        }

        a.recycle();

        // The children exist only after inflation. refresh at the end of this method needs all of
        // them.
        inflate(getContext(), R.layout.view_pitch_selector_bar, this);

        label = findViewById(R.id.pitchLabelView);
        seekBar = findViewById(R.id.seekPitchRange);
        decButton = findViewById(R.id.buttonPitchRangeDec);
        incButton = findViewById(R.id.buttonPitchRangeInc);

        for (Button button : new Button[] {decButton, incButton }) {
            button.getBackground().setColorFilter(AppContainer.getThemeColors()
                    .getAccentColor(), PorterDuff.Mode.SRC_IN);
            button.setTextColor(AppContainer.getThemeColors().getTextColor());
        }

        // Progress 0 to max - min maps to index minIndex + progress; with the default ends that is
        // 0 to 99.
        seekBar.setMax(maxIndex - minIndex);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. The setProgress calls from refresh arrive with
                // fromUser false, so they do not loop back.
                if (fromUser) {
                    int pitchIndex = minIndex + progress;
                    // The bar spans the full ends, so a drag past a limit is clamped here, and
                    // refresh then moves the thumb back to the limit.
                    if (pitchIndex < lowerLimit) {
                        pitchIndex = lowerLimit;
                    } else if (pitchIndex > upperLimit) {
                        pitchIndex = upperLimit;
                    }
                    setPitchIndex(pitchIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing.
            }
        });
        incButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A press gives one step at once, a long press adds repeating, and lifting or a
                    // cancel stops it. Returning false lets the button's own touch handling
                    // continue, which is what detects the long press.
                    handler.post(incRunnable);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRepeating();
                    break;
                }
                return false;
            }
        });
        incButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!isRepeating()) {
                    startRepeat(incRunnable);
                }
                // Returning true consumes the long click.
                return true;
            }
        });
        // Same press, long-press and release handling as the increment button, stepping down.
        decButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    handler.post(decRunnable);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRepeating();
                    break;
                }
                return false;
            }
        });
        decButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!isRepeating()) {
                    startRepeat(decRunnable);
                }
                return true;
            }
        });
        refresh();
    }

    /**
     * Syncs the label, bar and buttons with pitchIndex. Direct index changes in the limit setters
     * rely on this too.
     */
    private void refresh() {
        Temperament.Pitch position = temperament.positionOfIndex(pitchIndex);
        label.setPitch(position);
        seekBar.setProgress(pitchIndex - minIndex);
        decButton.setEnabled(pitchIndex > minIndex);
        incButton.setEnabled(pitchIndex < maxIndex);
        // A disabled button gets no ACTION_UP, so a repeat that reaches an end is stopped here.
        if (pitchIndex <= minIndex || pitchIndex >= maxIndex) stopRepeating();
    }

    /**
     * All setup, including inflation, happens in readAttributes.
     */
    public PitchSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public Temperament.Pitch getPitch() {
        return temperament.positionOfIndex(pitchIndex);
    }

    public int getPitchIndex() {
        return pitchIndex;
    }

    /**
     * A limit below minIndex is raised to it. If the current index falls below the new limit, it
     * is moved up without telling the listener, unlike setPitchIndex.
     */
    public void setLowerLimit(int index) {
        int actualIndex = index < minIndex ? minIndex : index;
        lowerLimit = actualIndex;
        if (pitchIndex < lowerLimit) {
            pitchIndex = lowerLimit;
            refresh();
        }
    }

    public void setOnChangeListener(PitchChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Clamps to the limits: with limits 40 to 70, 75 becomes 70 and 30 becomes 40. refresh runs
     * even when the index is unchanged, but the listener fires only on a real change.
     */
    public void setPitchIndex(int index) {
        index = index >= lowerLimit ? (index > upperLimit ? upperLimit : index) : lowerLimit;
        int oldIndex = pitchIndex;
        pitchIndex = index;
        refresh();
        if ((oldIndex != index) && (changeListener != null)) {
            changeListener.onPitchChanged(index);
        }
    }

    /**
     * Does nothing for the same instance. All cents values are read from the old temperament
     * before the field is replaced; reading them afterwards would convert through the new one.
     */
    public void setTemperament(Temperament temperament) {
        if (temperament != this.temperament) {
            double pitch = this.temperament.centsOfIndex(pitchIndex);
            double min = this.temperament.centsOfIndex(minIndex);
            double max = this.temperament.centsOfIndex(maxIndex);
            double lower = this.temperament.centsOfIndex(lowerLimit);
            double upper = this.temperament.centsOfIndex(upperLimit);

            this.temperament = temperament;
            pitchIndex = temperament.indexOfCents(pitch);
            minIndex = temperament.indexOfCents(min);
            maxIndex = temperament.indexOfCents(max);
            lowerLimit = temperament.indexOfCents(lower);
            upperLimit = temperament.indexOfCents(upper);

            refresh();
        }
    }

    /**
     * Mirrors setLowerLimit: a limit above maxIndex is lowered to it, and the index is moved down
     * silently if it exceeds the new limit.
     */
    public void setUpperLimit(int index) {
        index = index <= maxIndex ? index : maxIndex;
        upperLimit = index;
        if (pitchIndex > upperLimit) {
            pitchIndex = upperLimit;
            refresh();
        }
    }

    /**
     * Called from setPitchIndex with the new index, only when it differs from the previous index.
     */
    interface PitchChangeListener {

        void onPitchChanged(int pitchIndex);
    }
}
