/*
 * Holds a float value that stays between minValue and maxValue and reports each change to a
 * registered PositionChangeListener. setPosition is the single place where the value is clamped
 * and the listener is called, and the edit dialog writes its result back through it. A click on
 * the view opens ValueEditDialog, which finds the gauge again by its view id in the hosting
 * Activity. While the view is disabled it receives no touches, and its colors switch to fixed
 * grays.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.cts.squarehomepro.R;

public class NeedleGaugeView extends View implements View.OnClickListener {
  /** 最小値。 */
  protected float minValue = 0;
  /** 最大値。 */
  protected float maxValue = 100;
  /** 通常時の色。 */
  private int primeColor;
  /** 指針の色。 */
  private int needleColor;
  /** 値の変化ごとに呼び出されるリスナ。 */
  private PositionChangeListener positionListener;
  /** 現在の値。 */
  protected float position = 50;
  /** 目盛り間隔。 */
  protected float step = 5;
  /**
   * Set in init to 30 dp and 25 dp in pixels, so they follow the screen density.
   */
  protected int markerSize;
  protected float markerOffset;
  /**
   * setRange resets this field and label to null.
   */
  protected String unitLabel;
  protected String label;
  protected Paint paint;

  public NeedleGaugeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @SuppressLint("InlinedApi")
  private void init() {
    Resources res = getResources();
    primeColor = getDefaultPrimeColor();
    // On API 14 and later the needle uses the platform light holo red; older versions fall back to
    // opaque red.
    if (Build.VERSION.SDK_INT >= 14) {
      needleColor = res.getColor(android.R.color.holo_red_light);
    } else {
      needleColor = 0xFFFF0000;
    }
    // Example: at densityDpi 480, dpToPx(30) = 30 * 480 / 160 = 90 px.
    markerSize = dpToPx(30);
    markerOffset = dpToPx(25);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStrokeWidth(dpToPx(2));

    // The view is its own click listener, so every click that gets past dispatchTouchEvent reaches
    // onClick and may open the edit dialog.
    setOnClickListener(this);
  }

  /**
   * Looks up textColorPrimary in the current theme, then reads the color through
   * obtainStyledAttributes. If no color is found it returns -1, which as an ARGB int is opaque
   * white.
   */
  private int getDefaultPrimeColor() {
    TypedValue tv = new TypedValue();
    getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
    TypedArray arr =
        getContext().obtainStyledAttributes(tv.data,
            new int[] {android.R.attr.textColorPrimary});
    int primary = arr.getColor(0, -1);
    arr.recycle();
    return primary;
  }

  protected int dpToPx(int dp) {
    DisplayMetrics metric = getResources().getDisplayMetrics();
    // Integer arithmetic truncates the result. At densityDpi 240, 25 dp gives 25 * 240 / 160 = 37
    // px, not 37.5.
    return dp * metric.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
  }

  /**
   * Rounds to the nearest multiple of step, counted from minValue, with halves rounded up. With
   * min 0 and step 5, 12.4 gives frac 2.48 and becomes 10, while 12.5 becomes 15. Below min, the
   * cast truncates toward zero: -3 gives frac -0.6 and i 0, so the result is min.
   */
  protected float snapToStep(float pos) {
    float frac = (pos - minValue) / step;
    float i = (int) frac;
    if (frac - i < 0.5f) {
      frac = i;
    } else {
      frac = i + 1;
    }

    return minValue + frac * step;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // A disabled gauge returns false at once and passes nothing on, so it can neither be touched
    // nor clicked.
    return isEnabled() && super.dispatchTouchEvent(ev);
  }

  /**
   * 値を入力するダイアログ。
   */
  public static class ValueEditDialog extends DialogFragment {
    /**
     * Reads the gauge id from the arguments and looks it up in the Activity, so the dialog never
     * keeps a reference to the view.
     */
    private NeedleGaugeView getTunerView() {
      return (NeedleGaugeView) getActivity().findViewById(getArguments().getInt("tunerId"));
    }

    @Override
    @SuppressLint("SetTextI18n")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final View layout = View.inflate(getActivity(), R.layout.view_gauge_edit, null);
      final EditText input = (EditText) layout.findViewById(R.id.editTextNumberDecimal);
      input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED |
          InputType.TYPE_NUMBER_FLAG_DECIMAL);
      float pos = getTunerView().getPosition();
      int posi = (int) pos;
      // Whole values are shown without a decimal point: 50.0 shows as "50", and 12.5 as "12.5".
      input.setText(posi == pos ? Integer.toString(posi) : Float.toString(pos));
      builder.setView(layout);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            // Empty input means 0, which setPosition then clamps into range. Text that does not
            // parse throws, the catch block swallows it, and the value stays as it was.
            float newPos = input.getText().length() == 0 ? 0 : Float.parseFloat(input.getText().toString());
            getTunerView().setPosition(newPos);
          } catch (Exception e) {
          }
        }
      });
      builder.setNegativeButton(android.R.string.cancel, null);
      return builder.create();
    }
  }

  /**
   * 現在の値を返す。
   * 
   * @return 現在の値。
   */
  public float getPosition() {
    return position;
  }

  /**
   * The click only opens the dialog when the Activity can find this view by its id, because the
   * dialog looks the gauge up by that same id.
   */
  protected boolean isInActivity() {
    return getContext() instanceof Activity && getId() != -1 &&
        ((Activity) getContext()).findViewById(getId()) != null;
  }

  @Override
  public void onClick(View v) {
    if (isInActivity()) {
      DialogFragment dialog = new ValueEditDialog();
      Bundle bundle = new Bundle();
      bundle.putInt("tunerId", getId());
      dialog.setArguments(bundle);
      dialog.show(((Activity) getContext()).getFragmentManager(),
          ValueEditDialog.class.getName());
    }
  }

  /**
   * 目盛りの間隔を設定する。
   * 
   * @param minPos 開始位置。
   * @param maxPos 終了位置。
   * @param step 目盛り間隔。
   */
  public void setRange(int minPos, int maxPos, int step) {
    // The int bounds and step are stored as floats. The current position is not clamped here; that
    // only happens on the next setPosition call.
    minValue = minPos;
    maxValue = maxPos;
    this.step = step;
    label = null;
    unitLabel = null;
    invalidate();
  }

  /**
   * 指針の色を設定する。
   * 
   * @param color 色。
   */
  public void setNeedleColor(int color) {
    this.needleColor = color;
    invalidate();
  }

  /**
   * 値が変化した時に呼び出されるリスナを登録する。
   * 
   * @param listener リスナ。
   */
  public void setOnPositionChangeListener(PositionChangeListener listener) {
    positionListener = listener;
  }

  /**
   * 位置を設定する。
   * 
   * @param newPos 新しい位置。
   */
  public void setPosition(float newPos) {
    // Example: with range 0 to 100, 120 becomes 100 and -5 becomes 0.
    if (newPos < minValue) {
      newPos = minValue;
    } else if (newPos > maxValue) {
      newPos = maxValue;
    }

    // Compares the clamped value, so setting an out-of-range value again at the limit does not
    // redraw or notify.
    if (this.position == newPos) {
      return;
    }

    this.position = newPos;
    invalidate();

    // The listener is called after invalidate and receives the clamped value.
    if (positionListener != null) {
      positionListener.onPositionChanged(this, position);
    }
  }

  /**
   * 通常時の色を設定する。
   * 
   * @param color 色。
   */
  public void setPrimeColor(int color) {
    this.primeColor = color;
    invalidate();
  }

  protected int getNeedleColor() {
    // A disabled gauge draws its needle in dark gray and its main color in Color.GRAY, whatever
    // colors were set.
    return isEnabled() ? needleColor : 0xFF444444;
  }

  protected int getPrimeColor() {
    return isEnabled() ? primeColor : Color.GRAY;
  }

  /**
   * 値が変化した時に使用するリスナインターフェース。
   */
  public interface PositionChangeListener {
    /**
     * 値が変化した時に呼び出される。
     * 
     * @param view 対象のコントロール。
     * @param newPos 新しい位置。
     */
    public void onPositionChanged(NeedleGaugeView view, float newPos);
  }
}
